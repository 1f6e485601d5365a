package valrador.kanjiquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MonsterView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * run only draws once and schedules the first tick. The Handler is built in the thread that
     * creates this object, so later ticks run on that thread's looper.
     */
    class MonsterViewThread extends Thread {
    	private Handler _timerHandler;

        private SurfaceHolder mSurfaceHolder;
        private boolean mRun;
        private int _viewWidth, _screenHeight;
        private Rect _scaleRect;
        private Monster _monster;
        private Bitmap _mbg;
        
        public MonsterViewThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
            mSurfaceHolder = surfaceHolder;
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            _scaleRect = new Rect(0,0,dm.widthPixels, dm.heightPixels);
            _monster = new Monster(getContext(), getResources());
            _screenHeight =  dm.heightPixels;
            _viewWidth = getWidth();
            // Starts near the middle: half this view's width, minus half the bitmap width and half
            // the monster's own view width.
            _monster.setX(_viewWidth/2-_monster.getWidth()/2-_monster.getBitmapWidth()/2);
            _monster.setY(10);

            _timerHandler = new Handler();
           
        }
        
        public void koBehaviour(){
        	if (mRun) {
        		_monster.updatePosition(true);
        		resetTimer();
        	}
        }
        
        private Runnable koBehaviourOnTimer = new Runnable(){
        	public void run() {
        		if (mRun) {
        			koBehaviourTimer();
        		}
        	}
        };
        
        /**
         * Every 3 s the monster steps 5 px forward. Within 40 px of the left edge it reports
         * false, at the right limit true, and either stops the timer.
         */
        public void koBehaviourTimer(){	    	 
	        if (mRun) {
	   			_monster.updatePosition(true);
    			int pos = monsterPosition();
    			if (pos == -1){
    				triggerMonsterStateChange(false);
    				setRunning(false);
    			}else if (pos == 1){
    				triggerMonsterStateChange(true);
    				setRunning(false);
    			}    			
    			resetTimer();
    		}
        }
        
        public void okBehaviour(){
        	if (mRun) {
        		_monster.updatePosition(false);
    			resetTimer();
	    	}        	
        }
 
        public void setRunning(boolean run) {
            if (run == false){
            	_timerHandler.removeCallbacks(koBehaviourOnTimer);
            	mRun = false;
            }else{
            	mRun = true;
            }
        }

        @Override
        public void run() {
        	resetTimer();
         }
      
        /**
         * -1 when x is under 40, 1 when x is past this view's width minus 40 minus the monster's
         * view width, else 0.
         */
        public int monsterPosition(){
        	if (_monster.getXPos()<40)
        		return -1;
        	if (_monster.getXPos()>(_viewWidth-40-_monster.getWidth()))
        		return 1;
        	return 0;
        	
        } 
        
        public void draw(Canvas canvas){
	    	canvas.drawBitmap(_monster.getBitmap(), _monster.getXPos(), _monster.getYPos(), null);
        }
	    
	    /**
	     * Removing the pending tick before posting keeps exactly one queued, so each ok or ko
	     * answer restarts the 3 s countdown.
	     */
	    private void resetTimer(){
	    	if (!mRun){
	    		_timerHandler.removeCallbacks(koBehaviourOnTimer);
	    	}else{
		    	_timerHandler.removeCallbacks(koBehaviourOnTimer);
		    	Canvas c = null;
		    	
		    	c = mSurfaceHolder.lockCanvas(null);
		    	synchronized (mSurfaceHolder) {
		    		if (c != null) {
		    			draw(c);
		    		}
		    	}
		    	if (c != null) {
		    		mSurfaceHolder.unlockCanvasAndPost(c);
		    	}
		    	_timerHandler.postDelayed(koBehaviourOnTimer,3000);
	    	}

	    }
	    
	    public void stopTimer(){
	    	_timerHandler.removeCallbacks(koBehaviourOnTimer);
	    }
        
    }

    /** The thread that actually draws the animation */
    private MonsterViewThread mThread;
	private static final String TAG = "MonsterView";
    

    public MonsterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    public MonsterViewThread getThread() {
        return mThread;
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always 320x100 pixels, whatever the parent asks for.
            setMeasuredDimension(320, 100);
    }
    

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // start the thread here so that we don't busy-wait in run()
        // waiting for the surface to be created
        mThread = new MonsterViewThread(holder, getContext(), new Handler());
        mThread.setRunning(true);
        mThread.start();
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        boolean retry = true;
        // Cancels the pending tick before waiting for the thread to end.
        mThread.setRunning(false);
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (Exception e) {
            }
        }
    }
     
    public interface MonsterStateChangeListener
    {
		public void onMonsterStateChange(boolean state);

    }		
    
    private MonsterStateChangeListener _listener;

	public void setMonsterStateChangeListener (MonsterStateChangeListener l) {
		_listener = l;		      
	 }

	/**
	 * A listener must be set before the monster reaches either edge.
	 */
	public void triggerMonsterStateChange(boolean s){
		_listener.onMonsterStateChange(s);		
	}	
   

	public boolean dead = false;
	
}
