/*
 * Animates one falling leaf. updatePosition runs at most once per 25 ms and moves the leaf down by
 * its speed and sideways by a cosine of a growing phase, which makes it sway. Each call to
 * getBitmap returns a newly rotated copy of the decoded image.
 */
package valrador.kanjiquiz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;

public class Leaf extends View{
	private static final String TAG = "Leaf";
	private Bitmap _image;
	private int _xPos;
	private int _yPos;
	private final int _frameRate = 25;
	private long _lastUpdate = 0;
	private float _rotation = 0;
	private Matrix _mtx;
	private float _cstep = 0;
	/**
	 * Each leaf gets a phase step in [0.05, 0.15) and a speed of 3 or 4 pixels per tick.
	 */
	private float _step = (float)(Math.random()*0.1+0.05);
	private int _speed = (int)((Math.random()*2)+3);
	
    public Leaf(Context c, Resources r, int startX) { 
        super(c); 
        _image = BitmapFactory.decodeResource(r, R.drawable.fogliolina);
        _xPos = startX;
        _yPos = 0;
        _lastUpdate = System.currentTimeMillis();
        _mtx = new Matrix();
    }

    public int getBitmapHeight(){
    	return _image.getHeight();
    }
    public int getBitmapWidth(){
    	return _image.getWidth();
    }
    
    public Bitmap getBitmap(){
    	// postRotate adds to the rotations already stored in the matrix, so the angle keeps
    	// growing; the increment itself rises by 0.02 on each call.
    	_mtx.postRotate(_rotation%360);
    	_rotation+=0.02;
    	return Bitmap.createBitmap(_image, 0, 0, getBitmapWidth(), getBitmapHeight(), _mtx, true);
    }
       
    public int getXPos() {
        return _xPos;        
     }
     
     public int getYPos() {
         return _yPos;
      }
     
     public void updatePosition(){
         long currentMilli = System.currentTimeMillis(); 
 		if ((currentMilli - _lastUpdate) >=_frameRate){
 			// sin(π/2) is 1, so y always grows by the speed. The compound assignment truncates x's
 			// change: with speed 3 and a cosine of 0.5, x moves by 1.
 			_yPos+=_speed*Math.sin(Math.PI/2);
 			_xPos+=_speed*Math.cos(_cstep);
 			_cstep+=_step;
 			_lastUpdate = currentMilli;
 		}
 		
     }   
     
     @Override
     public void finalize(){
         try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
     }
}
