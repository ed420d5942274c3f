/*
 * Chooses the icon for each marker that Clusterkraf places. A group of several points gets a pin
 * drawable with the point count drawn on it. A single point gets the pin resource that
 * Funciones.getResourcePin returns for its Poi tag. The text paint is built once in the
 * constructor and reused for every cluster bitmap. Each call re-reads the context from a weak
 * reference and sets nothing when it is gone or the activity is no longer running.
 */
package com.lorsalix.apparcaya.recursos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import java.lang.ref.WeakReference;

public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {
    private final Paint clusterPaintMedium ;

    private final WeakReference<Context> contextRef;
    private final Context context;

    public ToastedMarkerOptionsChooser(Context context) {
        this.contextRef = new WeakReference<Context>(context);
        this.context = context;
        Resources r = context.getResources();

        clusterPaintMedium = new Paint();
        clusterPaintMedium.setColor(context.getResources().getColor(R.color.color_secundario));
        clusterPaintMedium.setAlpha(255);
        clusterPaintMedium.setTextAlign(Paint.Align.CENTER);
        clusterPaintMedium.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Medium.ttf"));
        // Converts 14sp to pixels using the device's scaled density, so the count text follows the
        // user's font-size setting.
        clusterPaintMedium.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));

    }

    @Override
    public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
        Context context = contextRef.get();

        // The context must be a BaseActivity, or the cast throws. When this returns early, the
        // options get no custom icon or anchor.
        if(null == context ||  !((BaseActivity)context).isActivityRunning())
            return;

        Resources r = context.getResources();
        boolean isCluster = clusterPoint.size() > 1;
        BitmapDescriptor bitmapDescriptor;

        if(isCluster){
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(getClusterBitmap(r, R.drawable.multi_chincheta_manomoneda, clusterPoint.size()));
        }
        else{
            // A single point's tag must be a Poi.
            Poi poiSelected = (Poi)clusterPoint.getPointAtOffset(0).getTag();
            bitmapDescriptor = BitmapDescriptorFactory.fromResource(Funciones.getResourcePin(poiSelected));
            String nombre = poiSelected.getNombre();
        }

        markerOptions.icon(bitmapDescriptor);
        // Places the bottom centre of the icon at the marker position.
        markerOptions.anchor(0.5f, 1);
    }

    /**
     * Decodes the drawable as mutable where the API allows; otherwise it copies it to ARGB_8888,
     * because a Canvas can only draw on a mutable bitmap. The count is centred horizontally with
     * its baseline at 45% of the height, e.g. 36px on an 80px-tall image. All three count ranges
     * use the same paint and position.
     */
    private Bitmap getClusterBitmap(Resources resources, int resId, int text) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= 11) {
            options.inMutable = true;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        if(!bitmap.isMutable()){
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(bitmap);
        Paint paint;
        float y;
        if(text < 100){
            paint = clusterPaintMedium;
            y = bitmap.getHeight()*0.45f;
        }
        else if(text < 1000){
            paint = clusterPaintMedium;
            y = bitmap.getHeight()*0.45f;
        }
        else{
            paint = clusterPaintMedium;
            y = bitmap.getHeight()*0.45f;
        }
        canvas.drawText(String.valueOf(text), bitmap.getWidth() * 0.5f, y, paint);

        return bitmap;
    }

}
