/*
 * Builds a Google Maps marker icon for one device: a pin image with the device's picture, cropped
 * to an oval, composited at an offset on it. The constructor prepares MarkerOptions with the
 * device's position, title and snippet. It paints the empty_face picture first, then asks Picasso
 * to load the device's small image into this object as a Target. Each picture that arrives is
 * drawn onto the same pin bitmap. Before addToMap it goes into the options; afterwards it is set
 * on the live marker.
 */
package com.melnolix.hidnseek;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.melnolix.hidnseek.data.Device;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

class DeviceMarker implements Target {
    private int offx;
    private int offy;
    private double sx;
    private double sy;
    Marker marker;
    private Bitmap bmp;

    private Canvas canvas;
    private MarkerOptions markerOptions;
    private float iconSize;
    private Device device;
    private final String TAG = "DeviceMarker";

    public DeviceMarker(Context ctx, Device device)
    {
        this.device = device;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        Paint p = new Paint();
        p.setTextSize(38);
        p.setColor(Color.BLACK);
        Bitmap pinBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin);
        bmp = Bitmap.createBitmap(
                pinBitmap.getWidth(),
                pinBitmap.getHeight(),
                conf);

        canvas = new Canvas(bmp);
        Log.i(TAG,"Density:"+pinBitmap.getDensity() +" height:" + pinBitmap.getHeight() +" widht:"+pinBitmap.getWidth());
        Log.i(TAG,pinBitmap.toString());
        // sx and sy scale layout numbers, given for a pin of pin_width by pin_height, to the
        // decoded pin's real size. For example, a 120-pixel-wide pin with a pin_width of 60 gives
        // sx = 2, so off_x and icon_size are doubled horizontally when drawing.
        sx = (float)pinBitmap.getWidth() / (float)ctx.getResources().getInteger(R.integer.pin_width);
        sy = (float)pinBitmap.getHeight() / (float)ctx.getResources().getInteger(R.integer.pin_height);
        iconSize = ctx.getResources().getDimension(R.dimen.icon_size);
        offx = ctx.getResources().getInteger(R.integer.off_x);
        offy = ctx.getResources().getInteger(R.integer.off_y);
        canvas.drawBitmap(pinBitmap, 0,0, p);

        markerOptions = new MarkerOptions().
                position(new LatLng(device.latitude, device.longitude))
                .icon(BitmapDescriptorFactory.defaultMarker());
        // Replaces the default marker icon just set with the bare pin bitmap, which drawBitmapIcon
        // later updates.
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        updateMarker();
        Log.i(TAG,device.imageUrlSmall());
        Bitmap emptyFace = ((BitmapDrawable) ctx.getResources().getDrawable(R.drawable.empty_face)).getBitmap();
        // The empty face is drawn before the Picasso request so the pin has a picture even if the
        // load never completes. A load served from Picasso's memory cache calls onBitmapLoaded
        // before the constructor returns, and that icon then lands in markerOptions.
        drawBitmapIcon(emptyFace);
        Picasso.with(ctx).load(device.imageUrlSmall())
                .error(ctx.getResources().getDrawable(R.drawable.empty_face))
                .into(this);
        // Places the bottom center of the icon on the device's coordinates.
        markerOptions.anchor(0.5f,1f);

    }
    /**
     * Changes only markerOptions, so a new title and snippet reach the map only through a later
     * addToMap.
     */
    public void updateMarker()
    {
        markerOptions.title(device.name+","+device.id)
                .snippet(device.last_time+", Bat:"+device.battery+"%");
    }

    /**
     * Draws a black round rectangle whose corner radii equal its full size, which yields an oval
     * of iconSize scaled by sx and sy; for example, 40 scaled by 2 and 1.5 gives 80 by 60. The
     * picture is then painted with SRC_ATOP, so only pixels inside the oval remain.
     */
    protected void drawBitmapIcon(Bitmap picture)
    {
        double s = iconSize;
        Log.i(TAG,"Draw bitmap:"+picture);
        Bitmap circleBitmap = Bitmap.createBitmap((int)(s*sx), (int)(s*sy),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(circleBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        c.drawRoundRect(new RectF(0,0, (int)(s*sx), (int)(s*sy)), (int)(s*sx), (int)(s*sy),paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        if (picture != null) {
            Bitmap rescaleBit = Bitmap.createScaledBitmap(picture, (int) (s*sx), (int) (s*sy), true);
            c.drawBitmap(rescaleBit, 0, 0, paint);
        }

        // Composites onto the shared pin bitmap at off_x and off_y, scaled the same way. Earlier
        // pictures are painted over, not erased, so only the pixels the new oval covers change.
        canvas.drawBitmap(circleBitmap,(int)(offx*sx),(int)(offy*sy),new Paint());
        // Once addToMap has run, the icon must be set on the live marker; exceptions from setIcon
        // are only logged.
        if (marker != null) {
            Log.i(TAG,"On Marker:"+device.name+" "+ marker);
            try {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
            }
            catch(Exception e)
            {
             Log.e(TAG, e.toString());
            }
        }
        else {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp));
        }
    }
    public Marker addToMap(GoogleMap map)
    {
        marker = map.addMarker(markerOptions);
        Log.i(TAG,"Marker added:"+marker);
        return marker;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.i(TAG,"loaded, from:" + from);
        drawBitmapIcon(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.e(TAG,"failed to load");

        // Uses the error drawable given to the request, empty_face, in place of the device's
        // picture.
        drawBitmapIcon(((BitmapDrawable) errorDrawable).getBitmap()   );
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        Log.i(TAG,"on prepare load");
    }
}
