/*
 * Measures the JavaFX frame rate with an AnimationTimer, publishing each frame's rate in the
 * static fps property and printing the running average every 100 frames; all state is static and
 * shared.
 */
package src.com.quarch.utils;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class FrameRateMeter {
	private static long frameTime = 0;
  public static DoubleProperty fps = new SimpleDoubleProperty(0);
  private static MovingStats fpsAverage = new MovingStats();
  
  private static int outputCounter = 0;
    
	public static void startFrameRateMeter() {
		frameTime = System.nanoTime();
    AnimationTimer frameRateMeter = new AnimationTimer() {

      @Override
      public void handle(long now) {
        long oldFrameTime = frameTime;
        frameTime = now;
        // Rate is the reciprocal of the gap since the previous frame, e.g. 16,666,667 ns gives
        // about 60.0 fps; a zero gap yields Infinity, which MovingStats.addValue skips.
        long elapsedNanos = now - oldFrameTime;
        long elapsedNanosPerFrame = elapsedNanos;
        double frameRate = 1_000_000_000.0 / elapsedNanosPerFrame;
        fps.set(frameRate);
        
        /**
         * update average stats
         */
        fpsAverage.addValue(frameRate);
        outputCounter++;
        if ((outputCounter % 100) == 0) { 
        	System.out.println("average fps: " + fpsAverage.mean());
        }
      }
    };
    frameRateMeter.start();
	}

}
