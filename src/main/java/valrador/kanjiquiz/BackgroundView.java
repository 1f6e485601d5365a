package valrador.kanjiquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

/**
 * Visualize the background with falling leaves
 */
public class BackgroundView extends SurfaceView implements SurfaceHolder.Callback{
	/** to identify log on msg */
	private final static String TAG = "BackgroundView";
	
	/** the thread that controls animation */
	private BackgroundViewThread mThread;
	
	/** 
	 * Constructor
	 * 
	 * @param context a context instance
	 * @param attrs the xml attributes
	 */
    public BackgroundView(Context context, AttributeSet attrs) {
        // Only the context reaches the superclass, so the XML attributes are not applied to this
        // view.
        super(context);
        
        SurfaceHolder holder = getHolder();        
        // Registering here is what makes surfaceCreated start the animation and surfaceDestroyed
        // stop it.
        holder.addCallback(this);
    }
    
    /**
     * Return the animation thread
     * @return the animation thread
     */
    public BackgroundViewThread getThread(){
    	// Null until the surface has been created for the first time.
    	return mThread;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A new thread is built on every surface creation, because a Java thread cannot be started
		// again once it has ended.
		mThread = new BackgroundViewThread(holder, getContext(), new Handler());        
        mThread.setRunning(true);
        mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
        // Drawing must stop before the surface goes away, so this waits for the thread to end.
        mThread.setRunning(false);
        while (retry) {            
            try {            	
            	Log.i(TAG, "background view thread exit");            	
                mThread.join();
                retry = false;
            } catch (Exception e) {}
        }		
	}
	
	/**
	 * The thread that draw on the canvas the animation
	 * 
	 */
    class BackgroundViewThread extends Thread {        
        /** Indicate whether the thread should keep drawing */
        private boolean mRun = true;
        
        /** handle to the surface manager object we interact with */
        private SurfaceHolder mSurfaceHolder;
        
        /** the background image */
        private Bitmap _mbg;		        
        
        /** the rect with the dimension of the screen */
        private Rect _scaleRect;		
        
        /** the leaves currently falling */
        private Vector<Leaf> leafs = new Vector<Leaf>();
        
        /** tick counter */
        private int _ticks;
        
        /** tick at which the next leaf is generated */
        private int _nextTick;
        
        /** leaf height */
        private int _leafHeight;
        
        public BackgroundViewThread(SurfaceHolder holder, Context context, Handler handler){
        	mSurfaceHolder = holder;
        	
        	_mbg = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_peppo);
            
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            _scaleRect = new Rect(0, 0, dm.widthPixels, dm.heightPixels);       
            
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.fogliolina);
            // The leaf bitmap is decoded here only to read its height, which is used as the margin
            // for removing leaves below the screen.
            _leafHeight = b.getHeight();
        }

        /**
         * Sets whether the thread keeps running.
         * @param r
         */
        public void setRunning(boolean r) {
            mRun = r;
        }

        @Override
        public void run() {
            Canvas c;
            while (mRun) {
                c = null;
                try {
                    // The canvas may be null when the surface is not ready; draw then returns
                    // without drawing.
                    c = mSurfaceHolder.lockCanvas(null);
                    synchronized (mSurfaceHolder) {
                        draw(c);
                        // Each frame takes at least 20 ms, so about 50 frames per second at most.
                        sleep(20);
                    }
                } catch (InterruptedException e) {                	
                	Log.e(TAG, "InterruptedException - "+e.getMessage());
                	mRun = false;
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        mSurfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
        
        public void draw(Canvas c){
        	if(!mRun)
        	{
        		return;
        	}
        	
        	if(_mbg == null || _scaleRect == null || c == null)
        	{
        		return;
        	}
        	
        	// A null source rect stretches the whole background bitmap to the screen size.
        	c.drawBitmap(_mbg, null, _scaleRect, null);			
			
			// Generazione nuova fogliolina
			if(_ticks>=_nextTick){
				leafs.add(new Leaf(getContext(), getResources(),(int)(Math.random() * c.getWidth())));
				// The compound assignment truncates to int and adds 0 to 49 ticks, so the next
				// leaf can come in the very next frame or up to about one second later.
				_nextTick += (Math.random() * 50);
			}
			
			
			for(int i = 0; i < leafs.size(); i++){
				Leaf l = leafs.get(i);
				l.updatePosition();

				// A leaf is removed only once it is a full leaf height below the bottom edge. For
				// example, with a height of 800 and a leaf of 40, that is when y passes 840.
				if((l.getYPos()-_leafHeight) > c.getHeight()){
					leafs.remove(l);
					l.finalize();
					i--;
					continue;
				}
				
				c.drawBitmap(l.getBitmap(), l.getXPos(), l.getYPos(), null);
			}
			
			_ticks++;
        }
	}
}
