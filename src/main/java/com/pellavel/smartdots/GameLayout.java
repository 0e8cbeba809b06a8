/*
 * Game screen container that, on its first layout pass after ActivityGame.layoutParamsSet is
 * cleared, measures its picture, frame and board views and publishes their screen positions and
 * sizes to static fields of ActivityGame and ActivityMain. The flag makes this a one-shot step
 * until something sets it false again.
 */
package com.pellavel.smartdots;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class GameLayout extends RelativeLayout
{
	public GameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@SuppressWarnings("deprecation")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Measured only after super.onLayout, so children already have their final positions and
		// sizes; later layout passes skip the work.
		if (ActivityGame.layoutParamsSet == false)
		{
			final ImageView movingFrame = (ImageView) findViewById(R.id.movingFrame);
			final ImageView leftPicture = (ImageView) findViewById(R.id.leftPicture);
			final ImageView rightPicture = (ImageView) findViewById(R.id.rightPicture);
			
			int[] leftPictureLoc = new int[2];
			leftPicture.getLocationOnScreen(leftPictureLoc);
			// Screen coordinates include the status and title bars, unlike getLeft, and only the
			// horizontal position of each picture is kept.
			ActivityGame.leftPictureX = leftPictureLoc[0];		
			
			int[] rightPictureLoc = new int[2];
			rightPicture.getLocationOnScreen(rightPictureLoc);
			ActivityGame.rightPictureX = rightPictureLoc[0];
			
			ActivityGame.movingFrameW = movingFrame.getWidth();
			ActivityGame.movingFrameH = movingFrame.getHeight();		
			
			TableLayout gameBoardTable = (TableLayout) findViewById(R.id.gameBoardTable);
			int[] gameBoardTableLoc = new int[2];
			gameBoardTable.getLocationOnScreen(gameBoardTableLoc);
			ActivityMain.gameBoardTableX = gameBoardTableLoc[0];
			ActivityMain.gameBoardTableY = gameBoardTableLoc[1];
			// Only the width is read, so the board is treated as square.
			ActivityMain.gameBoardTableSize = gameBoardTable.getWidth();
			
			// Set last, after every field is written, so readers that check the flag see a
			// complete set.
			ActivityGame.layoutParamsSet = true;
		}
	}
}
