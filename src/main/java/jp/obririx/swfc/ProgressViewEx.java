/*
 * An ImageView that turns through a loaded rotation animation in discrete steps rather than
 * smoothly. The constructors read the frame count and duration from the ProgressViewEx styleable,
 * defaulting to 20 and 1000 ms, and build the animation. onWindowVisibilityChanged starts it when
 * the window becomes visible and clears it otherwise.
 */
package jp.obririx.swfc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

public class ProgressViewEx extends ImageView {
     
    /**
     * The prepared animation; each setAnimation(int, int) call replaces it, and it starts on the
     * next visibility change.
     */
    private Animation staggered;
 
    public ProgressViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAnimation(attrs);
    }
 
    public ProgressViewEx(Context context, AttributeSet attrs) {
    	super(context, attrs);
		setAnimation(attrs);
    }
     
    /**
     * With no attributes the spinner takes the defaults until setAnimation(int, int) is called.
     */
    public ProgressViewEx(Context context) {
    	super(context);
		setAnimation((AttributeSet) null);
    }
     
     
    private void setAnimation(AttributeSet attrs){
    	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressViewEx);
		// Indexes 0 and 1 of the styleable give the frame count and the duration in ms.
		int frame = a.getInt(0, 20);
		int time = a.getInt(1, 1000); 
		// The TypedArray is recycled once its values are read, as its contract requires.
		a.recycle();
		setAnimation(frame, time); 
	}
	
	public void setAnimation(final int frameCount, int time){
		Animation rotaAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading_spinner_anim);
		rotaAnim.setDuration(time);
    	 
    	// With frameCount 20, input 0.07 gives floor(1.4)/20 = 0.05, so rotation jumps in 20 equal
    	// steps and holds between them. A frameCount of 0 gives 0.0/0, which is NaN.
    	Interpolator interpolator = new Interpolator(){
			@Override
			public float getInterpolation(float input) {
				//アニメーションをframeCount段階のコマ送りにする
				return (float) (Math.floor(frameCount*input)/frameCount);
			}
    	};
    	rotaAnim.setInterpolator( interpolator );
		staggered = rotaAnim;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility){
		super.onWindowVisibilityChanged(visibility);
		// Since only a change to VISIBLE starts it, an animation set later through
		// setAnimation(int, int) is not shown until the next such change.
		if(visibility == View.VISIBLE){
			startAnimation(staggered);
		} else {
			clearAnimation();
		}
	}
}
