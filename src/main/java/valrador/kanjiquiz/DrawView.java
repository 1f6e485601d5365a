/*
 * Draws freehand strokes between two chalkboard bitmaps: the middle image first, then the finished
 * and current paths, then the border on top. onMeasure sizes the view and scales both bitmaps to
 * that size, so onDraw needs a measure pass first. Touch handling starts a path on press, extends
 * it on move, and keeps it on release; clear() drops everything.
 */
package valrador.kanjiquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View implements View.OnTouchListener {

    private static final String TAG = "DrawView";
	/**
	 * Finished strokes; _p is the stroke being drawn.
	 */
	List<Path> _paths = new ArrayList<Path>();
    Path _p = null;
    Paint _paint = new Paint();
    private Context _c;
    private Bitmap _cbb;
    private Bitmap _cbm;
    private int _lastX;
    private int _lastY;

    public DrawView(Context context, AttributeSet s) {
        super(context, s);
        _c = context;
                
        setFocusable(true);
        setFocusableInTouchMode(true);

        this.setOnTouchListener(this);

        setBackgroundColor(Color.WHITE);
        
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setColor(Color.WHITE);
        _paint.setAntiAlias(true);
        _paint.setStrokeWidth(5);
    }

    @Override 
    public void onDraw(Canvas canvas)
    {
     	canvas.drawBitmap(_cbm, 0, 0, _paint);
     	
    	for (Path p : _paths)
        {
           	canvas.drawPath(p, _paint);
        }
        if ((_p != null) && (!_p.isEmpty()))
        	canvas.drawPath(_p, _paint);
    	
        // The border is drawn last so it covers stroke ends that cross the edge.
        canvas.drawBitmap(_cbb, 0, 0, _paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        // The view takes 85% of the width and 70% of the height it is offered: 1000 by 800 gives
        // 850 by 560, and both bitmaps are scaled to that size.
        setMeasuredDimension(85*parentWidth/100,70*parentHeight/100);
    
        Bitmap b = BitmapFactory.decodeResource(_c.getResources(), R.drawable.chalkboard_border);
        _cbb = Bitmap.createScaledBitmap(b, 85*parentWidth/100,70*parentHeight/100, true);

        b = BitmapFactory.decodeResource(_c.getResources(), R.drawable.chalkboard_middle);
        _cbm = Bitmap.createScaledBitmap(b, 85*parentWidth/100,70*parentHeight/100, true);        
    }

    @Override 
    public boolean onTouch(View view, MotionEvent event) 
    {
    	int action = event.getAction();

    	switch (action & MotionEvent.ACTION_MASK) 
    	{
    		case MotionEvent.ACTION_DOWN:
    			_p = new Path();
    			_p.moveTo((int) event.getX(), (int) event.getY());
    			break;
    		case MotionEvent.ACTION_POINTER_DOWN:
    			break;
    		case MotionEvent.ACTION_UP:
    			// The same Path object is stored and then extended, so the release point still
    			// lands in the saved stroke.
    			_paths.add(_p);
    			// falls through so the release point ends the stroke
    		case MotionEvent.ACTION_MOVE:
    			_p.lineTo((int) event.getX(), (int) event.getY());
    			break;
    		case MotionEvent.ACTION_POINTER_UP:
    			break;
    	}
    	
    	// Every event redraws, so the current stroke shows while it is being drawn.
    	invalidate();
    	return(true);
    }

    public void clear()
    {
    	_p = null;
    	_paths.clear();
    	invalidate();
    }
}
