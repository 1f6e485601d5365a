/*
 * Shows a monster sprite decoded from a drawable resource, placed with setX and setY and moved
 * along x by updatePosition.
 */
package valrador.kanjiquiz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * Keeps its own coordinates, read through getXPos and getYPos, apart from the View's position.
 */
public class Monster extends View{
	private static final String TAG = "Monster";
	private Bitmap _image;
	private Bitmap _scaledImage;
	private int _x;
	private int _y;

	public void setX(int x){
		_x = x;
	}
	public void setY(int y){
		_y = y;
	}
	
    public int getXPos() {
        return _x;        
     }
     
     public int getYPos() {
         return _y;
	  }    

     public Bitmap getBitmap(){
    	 return _image;
     }
     
     public int getBitmapWidth(){
     	return _image.getWidth();
     }
     
     public Monster(Context c, Resources r){ 
        super(c); 
        _image = BitmapFactory.decodeResource(r, R.drawable.monster);
     }
     
     /**
      * A forward step adds 5 and a backward step subtracts 15, so one backward step undoes three
      * forward ones.
      */
     public void updatePosition(Boolean step_forward){
    	 if (step_forward)
    		 _x+=5;
    	 else
    		 _x-=15;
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
