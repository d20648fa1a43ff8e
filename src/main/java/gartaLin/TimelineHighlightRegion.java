/*
 * Lets the user drag, resize, draw and double-click a highlight rectangle on the timeline canvas,
 * and scroll over it, so that its position drives what the main chart shows. The press handler
 * decides which drag mode applies by setting one of dragTimelineHighlight, dragStartTimelinePoint
 * or timelineHighlightControl. The drag handler acts on whichever is set, and the release handler
 * clears all three. Listeners on the highlight's X and width push a record range into the main
 * navigation, and listeners on its Y and height push a Y scale into the main chart, but only while
 * a drag is in progress. An ESC press during a drag restores the rectangle saved when the drag
 * began.
 */
package gartaLin;

import ElraVio.FXChart2d;

import application.ChartWindowController;
import application.Globals;

import telvaLio.ChAxisNamedDoublePair;

import lanmeLia.EcnDragNavigation3;
import lanmeLia.LanmeLia;

import belbeVel.Quadrents;
import belbeVel.SpecificKeyDetectionHandler;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import src.com.quarch.utils.DebugUtil;

public class TimelineHighlightRegion
{
	private final ChartWindowController chartWindowController;

	private FXChart2d mainChart2dCanvas;
	private FXChart2d timeline2dCanvas;

	private GartaLinControls mainNavigation;
	private GartaLinControls timelineNavigation;

	private TimelineContextMenu timelineContextMenu;

	/**
	 * Anchor where a press outside the highlight started, so that dragging draws a new region from
	 * this point.
	 */
	private Point2D dragStartTimelinePoint = null;
	private Point2D dragEndTimelinePoint = null;
	/**
	 * Last pointer position while moving or edge-resizing the highlight; it is reset after each
	 * drag event, so the deltas are per event, not from the press.
	 */
	private Point2D dragTimelineHighlight = null;
	/**
	 * Upper limit on the number of records that a double-click highlight may span.
	 */
	private final int maxDefaultDisplayRecordRange = 250000; 

	/**
	 * Set only when the press hit quadrant qI to qIV of the active area; it holds the last pointer
	 * point for incremental resizing.
	 */
	private HighlightControl timelineHighlightControl = null;

	/**
	 * The handlers are kept in fields so that the same instances can be removed later by
	 * setTimeline2dCanvasUsetInteractionEnable.
	 */
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseOver;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasOnMouseExited;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataCanvasMouseHandler;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseDragged;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMouseReleased;
	private EventHandler<MouseEvent> timeline2dCanvasSetDataAreaOnMousePressed;
	private EventHandler<ScrollEvent> timeline2dCanvasSetDataAreaOnScroll;

	/**
	 * Registered on the scene for both press and release; it lets the mouse-release handler tell
	 * whether ESC was hit during a drag.
	 */
	private final SpecificKeyDetectionHandler escKeyDetectionHandler = new SpecificKeyDetectionHandler(KeyCode.ESCAPE);

	private boolean timeline2dCanvasUsetInteractionEnabled = false;

	/**
	 * Highlight start and end points captured on every press, used to undo the drag if ESC is
	 * detected.
	 */
	private Point2D[] preDragPoints = null;

	public TimelineHighlightRegion(ChartWindowController chartWindowController)
	{
		this.chartWindowController = chartWindowController;
		// Resolves every canvas, navigation and menu reference from the controller, so the
		// controller must already hold them when this is constructed.
		initialise();
	}

	private void initialise()
	{
		mainChart2dCanvas = chartWindowController.getMainChart2dCanvas();
		timeline2dCanvas = chartWindowController.getTimelineCanvas();

		mainNavigation = chartWindowController.getMainNavigation();
		timelineNavigation = chartWindowController.getTimelineNavigation();
		timelineContextMenu = chartWindowController.getTimelineContextMenu();

		timeline2dCanvasSetDataCanvasOnMouseOver = this::testForCursorChange;
        
		timeline2dCanvasSetDataCanvasOnMouseExited = 
        		(t) ->
        		{
        			// Leaving the timeline canvas always restores the default cursor, whatever
        			// highlight cursor was set while hovering.
        			Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
        		};

    	timeline2dCanvasSetDataCanvasMouseHandler = 
    			(MouseEvent t) ->
    			{
    				// Any click first hides an open context menu, so a left click dismisses it and
    				// a right click reopens it at the new point.
    				if (timelineContextMenu.isShowing()) { timelineContextMenu.hide(); }

    				if (t.isPopupTrigger() || t.getButton().equals(MouseButton.SECONDARY))
    				{
    					LanmeLia ec = timeline2dCanvas.getMouseEventArea();
    		        	timelineContextMenu.show(ec, t.getScreenX(), t.getScreenY());
    				}

    				if (t.getButton().equals(MouseButton.PRIMARY) && t.getClickCount() == 2)
    				{
    					/*
    					 *  centre the highlight on the click point, full height and a tenth of
    					 *  the timeline wide, narrowed to at most maxDefaultDisplayRecordRange records.
    					 */
    					
    					double x = t.getX();

						// The main chart's axis scale is released and both navigations are paused
						// before the highlight is rebuilt. Otherwise live updates would keep
						// moving the view away from the chosen range.
						mainChart2dCanvas.releaseAxesScale();

    					setPaused(true);
    		    		
    					timeline2dCanvas.highlightArea_maximiseYHeight();

    		    		double divFactor = 10.0;
    		    		double tenPCDisplayWidth = timeline2dCanvas.getDataAreaWidth() / divFactor;

    		    		// Width is measured in records from the left edge. Example: on a 1000 px
    		    		// data area, 100 px is tried; if that spans 1,000,000 records the divisor
    		    		// is 4, giving 25 px. A click at x=10 then starts at max(10-12.5, 0) = 0.
    		    		long[] recNoRange = timeline2dCanvas.getRecordRangeForXRange(0, tenPCDisplayWidth);
    		    		long recRange = recNoRange[1] - recNoRange[0];

    		    		if (recRange > maxDefaultDisplayRecordRange)
    		    		{
    		    			double divisor = (recRange / (double)maxDefaultDisplayRecordRange);
    		    			tenPCDisplayWidth /= divisor;
    		    		}

    		    		double newX = Math.max(x - (tenPCDisplayWidth / 2.0), 0);
    		    		timeline2dCanvas.highlightArea_adjustXandWidth( newX, tenPCDisplayWidth);
						recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
						// The main chart range is only updated when both ends of the highlight's
						// record range are non-negative.
						if ((recNoRange[0] >= 0) && (recNoRange[1] >= 0)) { mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]); }
    		    		testForCursorChange(t);
    				}
    			};
                
		timeline2dCanvasSetDataAreaOnMouseDragged = 
    			(MouseEvent t) -> 
    			{
            		// Only primary-button drags act; the three branches below are tried in the
            		// priority order set up by the press handler.
            		if (t.isPrimaryButtonDown() && (!t.isPopupTrigger()))
            		{
            			Cursor highlightDataAreaCursor = timeline2dCanvas.highlightArea_getCursor();

            			if (dragTimelineHighlight != null)
            			{
            	    		// Edge cursors pass the per-event delta and the cursor to the canvas,
            	    		// which uses the cursor to pick the edge to move.
            	    		if (	 (highlightDataAreaCursor.equals(Cursor.E_RESIZE)) 
            	    		      || (highlightDataAreaCursor.equals(Cursor.W_RESIZE)) )
            	    		{
                    			timeline2dCanvas.highlightArea_actionCur( t.getX() - dragTimelineHighlight.getX(), 
                    					                                          t.getY() - dragTimelineHighlight.getY(), highlightDataAreaCursor);
            	    		}
            	    		else if (    (highlightDataAreaCursor.equals(Cursor.N_RESIZE)) 
                              		  || (highlightDataAreaCursor.equals(Cursor.S_RESIZE)) )
            	    		{
                    			timeline2dCanvas.highlightArea_actionCur( t.getX() - dragTimelineHighlight.getX(), 
                    					                                      t.getY() - dragTimelineHighlight.getY(), highlightDataAreaCursor);
            	    		}
            	    		else
            	    		{
            	    			// we are moving the whole highlight region 

                    			double xDelta = t.getX() - dragTimelineHighlight.getX();
                    			double yDelta;
                    			
            	    			// With the highlight at full height, only horizontal moves are
            	    			// allowed, so the rectangle keeps spanning the whole Y range.
            	    			if (timeline2dCanvas.highlightArea_isHeightMaximised())
            	    			{
            	    				yDelta = 0;
            	    			}
            	    			else
            	    			{
            	    				yDelta = t.getY() - dragTimelineHighlight.getY();
            	    			}

            	    			timeline2dCanvas.highlightArea_move(xDelta, yDelta);

            	    			// just make sure we do not let the highlight region go off into space...

            	    			final double timelintTopY = 0;
            	    			// Only the vertical position is clamped, to the mouse event area's
            	    			// height; horizontal moves are not clamped here.
            	    			final double timelineBottomY = timeline2dCanvas.getMouseEventArea().getHeight();

            	    			// The points are read after the move, so the clamp tests the new
            	    			// position; index 0 is taken as the top and index 1 as the bottom.
            	    			Point2D[] hightlightRegionPoints = timeline2dCanvas.highlightArea_getStartEndPoints();
            	    			double hightlightRegionTopY = hightlightRegionPoints[0].getY();
            	    			double hightlightRegionBottomY = hightlightRegionPoints[1].getY();
            	    			double highlightRegionH = hightlightRegionBottomY - hightlightRegionTopY;

            	    			// Holding Control disables the clamp, letting the region move
            	    			// partly outside the timeline vertically.
            	    			if (!t.isControlDown())
            	    			{
                	    			if (hightlightRegionTopY < timelintTopY)
                	    			{
                	    				timeline2dCanvas.highlightArea_setY(timelintTopY);
                	    			}

                	    			if (hightlightRegionBottomY > timelineBottomY)
                	    			{
                	    				// Keeps the height by placing the top at bottom minus
                	    				// height. Example: bottom 200, height 50 and region bottom
                	    				// 230 puts the top at 150.
                	    				timeline2dCanvas.highlightArea_setY(timelineBottomY - highlightRegionH);
                	    			}
            	    			}
            	    		}

                			dragTimelineHighlight = new Point2D(t.getX(), t.getY());
            			}
            			else if (dragStartTimelinePoint != null)
            			{
                			// Dragging is set on so that the X, Y, width and height listeners
                			// start forwarding changes while the new region is drawn.
                			timeline2dCanvas.highlightArea_setDragging(true);
                			dragEndTimelinePoint = new Point2D(t.getX(), t.getY());
                			timeline2dCanvas.highlightArea_RegionDraw(dragStartTimelinePoint, dragEndTimelinePoint);
            			}
            			else if (timelineHighlightControl != null)
            			{
                			timeline2dCanvas.highlightArea_actionCur( t.getX() - timelineHighlightControl.point.getX(), 
                														  t.getY() - timelineHighlightControl.point.getY(), highlightDataAreaCursor);
                			// The stored point is advanced after each event, so the next delta is
                			// relative to this event.
                			timelineHighlightControl.point = new Point2D(t.getX(), t.getY());
            			}
            		}
       			};
                
		timeline2dCanvasSetDataAreaOnMouseReleased = 
    			(MouseEvent t) -> 
       			{
            		// ESC only reverts when a drag was in progress; the detector is reset before
            		// the revert so a stale ESC cannot revert a later drag.
            		if ((timeline2dCanvas.highlightArea__isDragging()) && (escKeyDetectionHandler.isDetected()))
            		{
            			// we have an ESC key press

            			if (preDragPoints != null)
            			{
        					escKeyDetectionHandler.reset();
            				timeline2dCanvas.highlightArea_setPosition(preDragPoints[0], preDragPoints[1]);
            				preDragPoints = null;
            			}
            		}

	           		// All drag modes are cleared on every release, so the next press always starts
	           		// from a clean state.
	           		dragStartTimelinePoint = null;
            		dragTimelineHighlight = null;
            		timelineHighlightControl = null;
                	timeline2dCanvas.highlightArea_setDragging(false);
       			};
                
		timeline2dCanvasSetDataAreaOnMousePressed = (MouseEvent t) ->
														{
									                		double mouseX = t.getX();
									                		double mouseY = t.getY();
									                		// Any press pauses both navigations, so live data
									                		// does not move the highlight under the pointer.
									                		setPaused(true);

									                		escKeyDetectionHandler.reset();
									                		// Captured before any mode is chosen, so ESC can
									                		// restore even a freshly drawn region.
									                		preDragPoints = timeline2dCanvas.highlightArea_getStartEndPoints();
									                		
									                		// in the middle we drag the whole
									                		
									                		boolean isPointInsideRectangle = timeline2dCanvas.highlightArea_isPointIn(mouseX, mouseY);
									                		
									                		// A thin highlight is hard to hit, so a press in the
									                		// handle-wide margin beside a thin strip counts as
									                		// inside.
									                		if (!isPointInsideRectangle)
									                		{
									                    		boolean mouseWithinBoundaries = isMousePointerWithinThinStripRegion(t);
																if (mouseWithinBoundaries) { isPointInsideRectangle = true; }
									                		}
															
									                		// qUnk means the point is outside the active area;
									                		// any other quadrant takes priority over a plain
									                		// inside hit.
									                		Quadrents quad = timeline2dCanvas.highlightArea_isPointInActiveArea(mouseX, mouseY);
									                		
															// and on the edges we drag the edges
									                		
									                		boolean isPointInsideActiveArea = false;
									                		if (quad != Quadrents.qUnk) { isPointInsideActiveArea = true; }
									                		
									                		// Inside but not on the active area moves the whole
									                		// region.
									                		if (isPointInsideRectangle && !isPointInsideActiveArea)
									                		{
									                			dragTimelineHighlight = new Point2D(mouseX, mouseY);
									                    		timeline2dCanvas.highlightArea_setDragging(true);
									                		}
									                		else if (isPointInsideActiveArea)
									                		{
									                    		// Quadrants qI to qIV resize through
									                    		// HighlightControl; any other known quadrant moves
									                    		// the whole region like a plain inside press.
									                    		switch (quad)
									                    		{
										                    		case qI:
										                    		case qII:
										                    		case qIII:
										                    		case qIV:
										                    			timelineHighlightControl = new HighlightControl(new Point2D(mouseX, mouseY), quad);										                    			
										                    			break;
										                    			
										                    		default:
										                    			dragTimelineHighlight = new Point2D(mouseX, mouseY);
										                    			break;
									                    		}

									                		    timeline2dCanvas.highlightArea_setDragging(true);
									                		}
															else
									                		{
									                			// A press outside the region and its active area
									                			// starts drawing a new one; dragging stays off until
									                			// the first drag event.
									                			dragStartTimelinePoint = new Point2D(mouseX, mouseY);
									                		}
								                		};
                
		timeline2dCanvasSetDataAreaOnScroll = event -> 
							        				{
							        					// Scrolling on the timeline does nothing unless the
							        					// timeline navigation is paused.
							        					if (!timelineNavigation.isPaused()) { return; }

							        					// A zoom level of -1.0 sends the event to the main
							        					// chart's highlight region handler; any other level
							        					// pans, negative deltaY panning left and zero or
							        					// positive panning right.
							        					if (timelineNavigation.getZoomLevel() != -1.0)
							        					{
							        						double deltaY = event.getDeltaY();
						
							            					if (deltaY < 0)
							            					{
							                					timelineNavigation.doScrollBarPanLeft();
							            					}
							            					else
							            					{
							                					timelineNavigation.doScrollBarPanRight();
							            					}
							        					}
							        					else 
							        					{
							        						chartWindowController.getChartWindowHighlightRegion().mainChart2dCanvasDataAreaOnScroll(event);
							        					}
							        				};	

				// Position and width changes are only forwarded during a drag on a visible
				// highlight. Changes made by code, such as the double-click path or the ESC
				// revert, do not feed back into the main chart this way.
				timeline2dCanvas.highlightArea_addXPosOnChange((observable, oldValue, newValue) ->
											        			{
											        				if (timeline2dCanvas.highlightArea_isVisible() 
											        						&& timeline2dCanvas.highlightArea__isDragging())
											        				{
											        					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
											        					if ((recNoRange[0] >= 0) && (recNoRange[1] >= 0))
											        					{
											        						mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
											        					}
											        				}
											        			});

				timeline2dCanvas.highlightArea_addYPosOnChange((observable, oldValue, newValue) ->
								        			{
														if (timeline2dCanvas.highlightArea_isVisible() 
												        		&& timeline2dCanvas.highlightArea__isDragging())
														{
															try
															{
	            				 								// The Y scale for the main chart is taken from the
	            				 								// highlight's vertical extent; any exception is
	            				 								// swallowed so a bad scale leaves the main chart's Y
	            				 								// scale as it was.
	            				 								java.util.List<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
	            				 								mainChart2dCanvas.setYScaleMinMax(scaleData);
															}
															catch (Exception e) {} // just in case what we have used is out of range
														}
								        			});

				timeline2dCanvas.highlightArea_addWidthOnChange((observable, oldValue, newValue) ->
											        			{
											        				if (timeline2dCanvas.highlightArea_isVisible() 
											        						&& timeline2dCanvas.highlightArea__isDragging())
											        				{
											        					long[] recNoRange = timeline2dCanvas.highlightArea_getRecordRange();
											        					if ((recNoRange[0] >= 0) && (recNoRange[1] >= 0))
											        					{
											        						mainNavigation.setChartRecRange(recNoRange[0], recNoRange[1]);
											        					}
											        				}
											        			});

				timeline2dCanvas.highlightArea_addHeightOnChange( (observable, oldValue, newValue) ->
								        			{
														if (timeline2dCanvas.highlightArea_isVisible() 
												        		&& timeline2dCanvas.highlightArea__isDragging())
														{
															try
															{
	            				 								java.util.List<ChAxisNamedDoublePair> scaleData = timeline2dCanvas.highlightArea_getYScaleData();
	            				 								mainChart2dCanvas.setYScaleMinMax(scaleData);
															}
															catch (Exception e)
															{
																// Same Y-scale sync as the Y listener, but the
																// swallowed exception is printed when developer
																// debugging is on.
																if (DebugUtil.isEnableDevDebug())
																{
																	e.printStackTrace();
																}
															} // just in case what we have used is out of range
														}
								        			});

		// Requires Globals.primaryStage to already have a scene; the handlers are added on each
		// construction and are never removed here.
		Scene scene = Globals.primaryStage.getScene();
		scene.addEventHandler(KeyEvent.KEY_PRESSED, escKeyDetectionHandler);
		scene.addEventHandler(KeyEvent.KEY_RELEASED, escKeyDetectionHandler);
	}


	private void setPaused(boolean paused)
	{
		// Both navigations are always set together so the main chart and the timeline stay in the
		// same paused state.
		mainNavigation.setPaused(paused);
		timelineNavigation.setPaused(paused);
	}

	private void testForCursorChange(MouseEvent t)
	{
		double mouseX = t.getX();
		double mouseY = t.getY();
		Cursor curr;
		boolean mouseWithinBoundaries = isMousePointerWithinThinStripRegion(t);

		if (mouseWithinBoundaries)
		{
			// The canvas picks the cursor for the pointer's place on the region, and it is applied
			// to the whole scene so it stays while the pointer is over other nodes.
			curr = timeline2dCanvas.setCursorForRegion(t);
			Globals.primaryStage.getScene().setCursor(curr);
		}
		else if ((timeline2dCanvas.highlightArea_isPointIn(mouseX, mouseY)) || timeline2dCanvas.highlightArea_isPointInActiveArea(mouseX, mouseY) != Quadrents.qUnk)
		{
			curr = timeline2dCanvas.setCursorForRegion(t);
			Globals.primaryStage.getScene().setCursor(curr);
		}
		else
		{
			Globals.primaryStage.getScene().setCursor(Cursor.DEFAULT);
		}
	}

	public void setTimeline2dCanvasUsetInteractionEnable(boolean enabled)
	{
		// Calling with the current state returns early, so handlers are never added twice or
		// removed when absent.
		if (timeline2dCanvasUsetInteractionEnabled == enabled) { return; }

		timeline2dCanvasUsetInteractionEnabled = enabled;

		if (enabled)
		{
	        timeline2dCanvas.setDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);
	        timeline2dCanvas.setDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
	        timeline2dCanvas.setDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
	        timeline2dCanvas.setDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
	        timeline2dCanvas.setDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
	        timeline2dCanvas.setDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
	        timeline2dCanvas.setDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
		}
		else
		{
	        timeline2dCanvas.removeDataCanvasOnMouseOver(timeline2dCanvasSetDataCanvasOnMouseOver);
	        timeline2dCanvas.removeDataCanvasOnMouseExited(timeline2dCanvasSetDataCanvasOnMouseExited);
	        timeline2dCanvas.removeDataCanvasMouseHandler(timeline2dCanvasSetDataCanvasMouseHandler);
	        timeline2dCanvas.removeDataAreaOnMouseDragged(timeline2dCanvasSetDataAreaOnMouseDragged);
	        timeline2dCanvas.removeDataAreaOnMouseReleased(timeline2dCanvasSetDataAreaOnMouseReleased);
	        timeline2dCanvas.removeDataAreaOnMousePressed(timeline2dCanvasSetDataAreaOnMousePressed);
	        timeline2dCanvas.removeDataAreaOnScroll(timeline2dCanvasSetDataAreaOnScroll);
		}
	}

	/**
	 * Returns true only for a pointer in the handle-sized margin just outside a highlight whose
	 * width or height is at or below its mode-change size. A pointer inside the strip, or any
	 * highlight larger in both dimensions, gives false.
	 */
	private boolean isMousePointerWithinThinStripRegion(MouseEvent t)
	{
		double mouseX = t.getX();
		double mouseY = t.getY();
		double w = timeline2dCanvas.highlightArea_getWidth();
		double h = timeline2dCanvas.highlightArea_getHeight();
		EcnDragNavigation3 timelineHightlightRegion = timeline2dCanvas.highlightArea_Region();
		double handleW = timelineHightlightRegion.getHandleWidth();
		double handleH = timelineHightlightRegion.getHandleHeight();
		double transitionW = timelineHightlightRegion.getStartModeChangeW();
		double transitionH = timelineHightlightRegion.getStartModeChangeH();
		
		if ((w <= transitionW)  || (h <= transitionH))
		{
			double left = timelineHightlightRegion.getLeft();
			double right = timelineHightlightRegion.getRight();
			double top = timelineHightlightRegion.getTop();
			double bottom = timelineHightlightRegion.getBottom();
			
			// Width is tested first, so a highlight thin in both dimensions only gets side
			// margins. Example: left 100, handleW 5, top 10, bottom 90; a pointer at (97, 50)
			// returns true and (94, 50) returns false.
			if (w <= transitionW)  // the highlight is a thin vertical strip 
			{
				if (mouseX < left) // to the left of the highlight region 
				{
					return    (mouseX >= left - handleW) 
							&& (mouseY >= top) && (mouseY <= bottom);
				}
				else if (mouseX > right) // to the right of the highlight region 
				{
					return    (mouseX <= right + handleW) 
							&& (mouseY >= top) && (mouseY <= bottom);
				}
			}
			else 
			{
				// Height-thin case: the margin is handleH above or below, and only within the
				// region's horizontal span.
				if (mouseY < top) // to the above of the highlight region 
				{
					return    (mouseY >= top - handleH)  
							&& (mouseX >= left) && (mouseX <= right);
				}
				else if (mouseY > bottom) // to the below of the highlight region 
				{
					return    (mouseY <= bottom + handleH) 
							&& (mouseX >= left) && (mouseX <= right);
				}
			}
		}

		return false;
	}

	/**
	 * Pairs the pointer point from the last press or drag event with the quadrant hit on press;
	 * the drag handler replaces point after each event.
	 */
	static class HighlightControl
	{
		public Point2D point;
		public Quadrents quadrent;
		
		public HighlightControl( Point2D point, Quadrents quadrent )
		{
			this.point = point;
			this.quadrent = quadrent;
		}
	}
}
