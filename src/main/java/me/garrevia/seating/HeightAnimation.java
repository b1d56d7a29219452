/*
 * Animates a view's layout height from initialHeight by addingheight over the animation's run,
 * rewriting the layout params on each frame.
 */
package me.garrevia.seating;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

	  int initialHeight;
	  View view;
	  int addingheight;
	  public HeightAnimation(int initialHeight, int addingheight, View view){
		  
		  
		    this.initialHeight = initialHeight;
	        this.view = view;
	        this.addingheight = addingheight;
	  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
     
		  // Example: initialHeight 100 and addingheight 50 give 125 at interpolatedTime 0.5; a
		  // negative addingheight shrinks the view.
		  int newHeight = (int) (initialHeight + addingheight * interpolatedTime);
		  view.getLayoutParams().height = newHeight;
		  view.requestLayout();
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
