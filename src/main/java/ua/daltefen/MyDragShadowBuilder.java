package ua.daltefen;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * Drag shadow drawn at twice the size of the dragged view and grabbed at its centre.
 */
public class MyDragShadowBuilder extends View.DragShadowBuilder {
	
	private Point mShadowSize;
	
	public MyDragShadowBuilder(View view) {
        super(view);
    }
	
	// Defines a callback that sends the drag shadow dimensions and touch point back to the
    // system.
    @Override
    public void onProvideShadowMetrics (Point size, Point touch) {
        // Defines local variables
        int width, height;

        // Sets the width of the shadow to twice the width of the original View
        float k = 2;
        width = (int)(getView().getWidth() * k);
        

        // Sets the height of the shadow to twice the height of the original View
        height = (int)(getView().getHeight() * k);
        
        // Sets the shadow canvas size and keeps it for scaling in onDrawShadow().
        size.set(width, height);
        // Holds the system's size object so onDrawShadow can scale to it; a 50x80 view gives a
        // 100x160 shadow and a scale of 2.
        mShadowSize = size;

        // Sets the touch point's position to be in the middle of the drag shadow
        touch.set(width / 2, height / 2);
    }
    
    // Defines a callback that draws the drag shadow in a Canvas that the system constructs
    // from the dimensions passed in onProvideShadowMetrics().
    @Override
    public void onDrawShadow(Canvas canvas) {
    	
        // Each axis is scaled on its own, so a view with zero width or height gives an infinite
        // scale factor.
        canvas.scale((float)mShadowSize.x / getView().getWidth(), (float)mShadowSize.y / getView().getHeight());
        
        // Draws the scaled View in the Canvas passed in from the system.
        getView().draw(canvas);
    }
}
