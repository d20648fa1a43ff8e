/*
 * Draws one annotation as a marker on a chart canvas and lets the user edit, hide, delete or drag
 * it through mouse filters and a right-click menu. The caller links an Annotation with
 * associateAnnotation and sets the record window with setRange. draw then skips anything deleted,
 * hidden or starting outside that window, and paints a line, an optional icon and the text lines
 * at the marker position. Colors come from the annotation's user type when one is set, otherwise
 * from the per-type color list. Dragging rewrites the annotation's start record and vertical
 * offset, and the static annotations field must be assigned before any instance is built, because
 * the chLine field reads it during construction.
 */
package lanmeLia;

import annotations.Annotation;
import annotations.AnnotationData;
import annotations.AnnotationTypes;
import annotations.Annotations;

import belbeVel.ChLine;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import properties.AppProperties;

public class EcnAnnotation extends LanmeLiaNode
{
   /**
    * Shared by every instance; it supplies chLine, the edit window and the check for whether that
    * window is showing.
    */
   public static Annotations annotations;
   /**
    * Set by associateAnnotation. draw checks it for null, but the color getters and menu actions
    * dereference it directly, so it must be linked before those run.
    */
   private Annotation annotation = null;
   /**
    * Size of the hit box in pixels, replaced by the icon's size in setIcon; the height also sets
    * the gap between the marker top and the first text line.
    */
   private int hitBoxHeight = 18;
   private int hitBoxWidth = 18;
   private Image icon = null;
   /**
    * Record window given by setRange. When both are zero, draw returns early, and maxXRecNo also
    * caps the start record a drag may set.
    */
   private long minXRecNo;
   private long maxXRecNo;
   /**
    * When true, the marker's vertical position comes from the annotation's stored y fraction or
    * text offset and can be dragged up and down; otherwise the marker sits at the top of the
    * canvas.
    */
   private boolean useTextOffset = false;
   private boolean showText = true;
   private boolean showIcon = false;
   private boolean showLine;
   
   /**
    * Records per pixel, multiplied by the horizontal drag distance to turn pixels into a shift in
    * start record.
    */
   public DoubleProperty sourceZoomProperty = new SimpleDoubleProperty(0.0d);
   private ContextMenu contextMenu;
   private CheckMenuItem mnuShowText;
   private CheckMenuItem mnuPositionLocked;
   /**
    * Index 0 colors annotations of any type other than COMMENT, and index 1 colors COMMENT
    * annotations; see getColor.
    */
   private EcnColor[] colorList = {new EcnColor(), new EcnColor()};
   /**
    * Read from the static annotations field during construction, so that field must be non-null by
    * then or the constructor throws NullPointerException.
    */
   private ChLine chLine = annotations.chLine;
   // last drawn position of the hit box, used for hit testing:
   private double drawHitboxX;
   private double drawHitboxY;

   public EcnAnnotation(Canvas parentCanvas)
   {
      super(parentCanvas); 

      // Post popup menu: 
      contextMenu = new ContextMenu();
  
      // Toggles between ANNOTATION and COMMENT, so any type other than ANNOTATION becomes
      // ANNOTATION. The user type is cleared either way, which makes the colors fall back to the
      // per-type list.
      MenuItem newItem = new MenuItem("Change Type");
      newItem.setOnAction(new EventHandler<ActionEvent>()
      {
         @Override public void handle(ActionEvent event)
         {
            Annotation anno = getAnnotation();
            if (anno.getAnnotationType() == AnnotationTypes.ANNOTATION)
            {
               anno.setAnnotationType(AnnotationTypes.COMMENT);
               // clear the user type:
               anno.getAnnotationTextField().setUserType(null);
            }
            else
            {
               anno.setAnnotationType(AnnotationTypes.ANNOTATION);
               // clear the user type:
               anno.getAnnotationTextField().setUserType(null);
            }
         }
      });
      contextMenu.getItems().add(newItem);

      newItem = new MenuItem("Reset Position");
      newItem.setOnAction(new EventHandler<ActionEvent>()
      {
         @Override public void handle(ActionEvent event)
         {
            // draw only uses textOffset when the annotation has no stored y fraction, so with one
            // set this has no visible effect.
            getAnnotation().textOffset = 0.0d;
         }
      });
      contextMenu.getItems().add(newItem);

      mnuShowText = new CheckMenuItem("Show Text");
      mnuShowText.setSelected(true);
      mnuShowText.setOnAction(new EventHandler<ActionEvent>()
      {
         @Override public void handle(ActionEvent event)
         {
            // Keeps the field in step with the check mark; setShowText does the reverse for
            // double-clicks.
            showText = ((CheckMenuItem)event.getSource()).isSelected();
         }
      });
      contextMenu.getItems().add(mnuShowText);

      newItem = new MenuItem("Edit Annotation");
      newItem.setOnAction(new EventHandler<ActionEvent>()
      {
         @Override public void handle(ActionEvent event)
         {
            // Open the edit annotation window:
            annotations.edit(getAnnotation());
         }
      });
      contextMenu.getItems().add(newItem);

      // Has no action of its own: filter_DRAG_DETECTED reads its check state, and while it is
      // selected no drag starts. It begins selected, so new markers are locked.
      mnuPositionLocked = new CheckMenuItem("Position Locked");
      mnuPositionLocked.setSelected(true);
      contextMenu.getItems().addAll(mnuPositionLocked);

      newItem = new MenuItem("Delete");
      newItem.setOnAction(new EventHandler<ActionEvent>()
      {
         @Override public void handle(ActionEvent event)
         {
            // Only flags the annotation; draw and the mouse filters then ignore it.
            getAnnotation().setDeleted(true);
         }
      });
      contextMenu.getItems().add(newItem);
   }
   
   public void associateAnnotation(Annotation ano)
   {
      annotation = ano;
   }
   
   public Annotation getAnnotation()
   {
      return annotation;
   }
   
   public void setRange(long minXRecNo, long maxXRecNo)
   {
      this.minXRecNo = minXRecNo; this.maxXRecNo = maxXRecNo;
   }

   
   /**
    * Besides reporting whether the annotation starts inside the window, shows or hides this node
    * to match, which isActive later reads.
    */
   public boolean isStartInRange()
   {
      boolean retVal = getAnnotation().isStartInRange(minXRecNo, maxXRecNo);
      setVisible(retVal);
      return retVal;
   }

   public boolean isUseTextOffset()
   {
      return useTextOffset;
   }

   public void setUseTextOffset(boolean useTextOffset)
   {
      this.useTextOffset = useTextOffset;
   }

   public void setShowLine(boolean value)
   {
      showLine = value;
   }
   
   public void setShowText(boolean value)
   {
      // Also updates the menu check mark so a double-click toggle and the menu stay consistent.
      showText = value; mnuShowText.setSelected(value);
   }
   public boolean getShowText()
   {
      return showText;
   }

   public void setShowIcon(boolean value)
   {
      showIcon = value;
   }
   
   private static Font defaultFont = new Font("Monospaced", 12);
   protected static SaveDrawData saveDrawData;

   /**
    * Returns the fallback per-type color when there is no user type or no user types are defined.
    * Otherwise it parses the user type's text color, and if that type has none yet, it converts
    * the fallback to a string and stores it on the type so later calls read the stored value.
    */
   public Color getTextColor()
   {
      // check the user type, too:
      String userType = annotation.getUserType();
      if (userType == null)
         return getColor();  // default
      // else
      if (AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty())
         return getColor();  // default
      // else
      String textColor = AnnotationData.getInstance().userTypes.getSpecificType(annotation.getUserType()).getTypeTextColor();
      if (textColor == null)
      {
         // no color set for this user type: store the default color
         textColor = chLine.colorToString(getColor());
         AnnotationData.getInstance().userTypes.getSpecificType(annotation.getUserType()).setTypeTextColor(textColor);
      }
      return chLine.stringToColor(textColor);
   }

   /**
    * Same lookup as getTextColor, but for the box and line color, stored through setTypeColor.
    */
   public Color getAnnotationColor()
   {
      // check the user type, too:
      String userType = annotation.getUserType();
      if (userType == null)
         return getColor();  // default
      // else
      if (AnnotationData.getInstance().userTypes.getUserTypeObjects().isEmpty())
         return getColor();  // default
      // else
      String annoColor = AnnotationData.getInstance().userTypes.getSpecificType(userType).getTypeColor();
      if (annoColor == null)
      {
         // no color set for this user type: store the default color
         annoColor = chLine.colorToString(getColor());
         AnnotationData.getInstance().userTypes.getSpecificType(annotation.getUserType()).setTypeColor(annoColor);
      }
      return chLine.stringToColor(annoColor);
   }

   @Override public Color getColor()
   {
      if (annotation.getAnnotationType() == AnnotationTypes.COMMENT)
         return colorList[1].color;
      // else
      return colorList[0].color;
   }

   public void setColor(int index, ObjectProperty<Color> opColor)
   {
      // An index at or past the list length is ignored; otherwise the property's current value is
      // taken now and the property is passed to addColorChangeEvent with the same entry.
      if (index < colorList.length)
      {
         colorList[index].color = (Color)opColor.get();
         addColorChangeEvent(opColor, colorList[index]);
      }
   }

   
   // an object to save the current graphics context settings:
   protected static class SaveDrawData
   {
      final Paint savePaint;
      final double saveAlpha;
      final BlendMode saveBlendMode;
      final Paint saveStrokeColor;
      final double saveLineWidth;
      final Font saveFont;
      final TextAlignment saveTextAlignment;

      protected SaveDrawData(GraphicsContext gc)
      {
         savePaint = gc.getFill();
         saveAlpha = gc.getGlobalAlpha();
         saveBlendMode = gc.getGlobalBlendMode();
         saveStrokeColor = gc.getStroke();
         saveLineWidth = gc.getLineWidth();
         saveFont = gc.getFont();
         saveTextAlignment = gc.getTextAlign();
      }
      protected void restoreData(GraphicsContext gc)
      {
         gc.setTextAlign(saveTextAlignment);
         gc.setFont(saveFont);
         gc.setStroke(saveStrokeColor);
         gc.setLineWidth(saveLineWidth);
         gc.setGlobalBlendMode(saveBlendMode);
         gc.setFill(savePaint);
         gc.setGlobalAlpha(saveAlpha);
      }
   }
  
   /**
    * Call before drawing a batch: while saveDrawData is set, draw skips its own per-call save and
    * restore.
    */
   public static void batchDrawSaveData(GraphicsContext gc)
   {
      saveDrawData = new SaveDrawData(gc);
   }

   /**
    * Must follow batchDrawSaveData, since a null saveDrawData throws NullPointerException here.
    * Clearing the snapshot returns draw to per-call save and restore.
    */
   public static void batchDrawRestoreData(GraphicsContext gc)
   {
      saveDrawData.restoreData(gc); saveDrawData = null; 
   }

   private static Font assignFont()
   {
      // monospaced family, bold, size from the app's annotation font (at least 13)
      Font appFont = AppProperties.getInstance().getAppFonts().getFont("Annotations");
      // An app font of size 11 gives a bold monospaced font of size 13; a size of 16.7 is
      // truncated to 16.
      int appFontSize = (int)appFont.getSize();
      if (appFontSize < 13)
         appFontSize = 13;
      Font annoFont = Font.font(defaultFont.getFamily(), FontWeight.BOLD, FontPosture.REGULAR, appFontSize);
      return annoFont;
   }
   
   @Override public void draw(GraphicsContext gc)
   {
      // Don't show annotations that were deleted!!
      
      Annotation thisAnnotation = getAnnotation();
      if (thisAnnotation == null) return;  // invalid
      if (thisAnnotation.isDeleted()) return;
      if (!thisAnnotation.isVisible()) return;

      if (minXRecNo == 0 && maxXRecNo == 0) return;  // nothing is displayed
      if (!thisAnnotation.isStartInRange(minXRecNo, maxXRecNo)) return;  // not visible
      
      // Outside a batch, captures and restores the same seven settings as SaveDrawData, so the
      // canvas state is unchanged for whatever draws next.
      if (saveDrawData != null)
         _draw(gc);
      else
      {
         Paint savePaint = gc.getFill();
         double saveAlpha = gc.getGlobalAlpha();
         BlendMode saveBlendMode = gc.getGlobalBlendMode();
         Paint saveStrokeColor = gc.getStroke();
         double saveLineWidth = gc.getLineWidth();
         Font saveFont = gc.getFont();
         TextAlignment saveTextAlignment = gc.getTextAlign();

         _draw(gc);

         gc.setTextAlign(saveTextAlignment);
         gc.setFont(saveFont);
         gc.setStroke(saveStrokeColor);
         gc.setLineWidth(saveLineWidth);
         gc.setGlobalBlendMode(saveBlendMode);
         gc.setFill(savePaint);
         gc.setGlobalAlpha(saveAlpha);
      }
   }
 
   private void _draw(GraphicsContext gc)
   {
      // The comment box fill color:
      gc.setFill(getAnnotationColor());
      // The line and the icon box are drawn at 70% opacity; the text further down switches back to
      // fully opaque.
      gc.setGlobalAlpha(0.7d);

      drawHitboxX = getX();

      // A stored y fraction takes priority over textOffset when both exist.
      if (isUseTextOffset())
      {
         if (annotation.getyPosition() != null)
            drawHitboxY = 0d + screenPixelsFromBottom(annotation.getyPosition(),parentCanvas.getHeight());
         else
            drawHitboxY = 0d + annotation.textOffset;
      }
      else
         drawHitboxY = 0d;

      double h = gc.getCanvas().getHeight();
      // Draw a vertical line down from the hit box:
 
      gc.setStroke(getAnnotationColor());
      gc.setLineWidth(2d);
      // The line starts at the marker top and runs a full canvas height down, so it always reaches
      // the bottom edge.
      if (showLine)
         gc.strokeLine(drawHitboxX, drawHitboxY, drawHitboxX, drawHitboxY+h);
      
      // Paint the image here:
      if (showIcon && icon != null)
      {
         // hitBoxWidth/2 is integer division: the default 18 gives 9, so the icon box starts 9
         // pixels left of the marker and 2 pixels above it.
         double drawHitboxXHalf = drawHitboxX - hitBoxWidth/2;
         
         gc.fillRect(drawHitboxXHalf, drawHitboxY - 2, hitBoxHeight, hitBoxWidth);
         gc.drawImage(icon,drawHitboxXHalf, drawHitboxY - 2);
      }

      if (showText)
      {
         gc.setFill(getTextColor());
         gc.setGlobalAlpha(1.0d);

         Font annoFont = assignFont();
         gc.setFont(annoFont);
         gc.setLineWidth(1d);
         gc.setTextAlign(TextAlignment.LEFT);
         
         // We're not paging the text. It runs along until it passes the canvas height.
         double yOffset = 10d;
         // Text starts one hit-box height below the marker top and steps 14 pixels per line. With
         // the default 18 and drawHitboxY 0, lines land at y 28, 42, 56 and so on, and the line
         // whose offset first passes the canvas height is still drawn before the loop stops.
         double yBase = drawHitboxY + hitBoxHeight;
         double drawHitboxXText = drawHitboxX + 5d;
         for (String s : getAnnotation().getText())
         {
            gc.fillText(s, drawHitboxXText, yBase + yOffset);
            if (yOffset > h)
               break;
            yOffset += 14d;
         }
      }
   }

   public Image getIcon()
   {
      return icon;
   }

   public void setIcon(Image icon)
   {
      // icon must be non-null; the hit box, the icon box and the text start all follow its size.
      hitBoxHeight = (int)icon.getHeight();
      hitBoxWidth = (int)icon.getWidth();

      this.icon = icon;
   }

   private boolean hasHitMe(int x, int y)
   {
      // Tests against the box from the last draw. Before any draw, both stored coordinates are 0.
      boolean retVal = false;
      // Hit box is centered horizontally on drawHitboxX, starting at drawHitboxY
      int hitX = (int)drawHitboxX - hitBoxWidth / 2;
      int hitY = (int)drawHitboxY;
      if (x >= hitX && x <= hitX + hitBoxHeight)
         if (y >= hitY && y <= hitY + hitBoxWidth)
         {
            retVal = true;
         }
      return retVal;
   }
   
   private boolean isActive()
   {
      // The mouse filters ignore this node while it is hidden or its annotation is flagged
      // deleted.
      return isVisible() && !getAnnotation().isDeleted();
   }
   
   @Override public void filter_MOUSE_MOVED(MouseEvent event)
   {
   }

   @Override public void filter_MOUSE_CLICKED(MouseEvent event)
   {
      if (!isActive())
         return;

      // Any click inside the hit box is consumed so it does not reach other handlers; only a
      // double click toggles the text.
      if (hasHitMe((int)event.getX(), (int)event.getY()))
      {
         if (event.getClickCount() == 2)
         {
            // double click event:
            setShowText(!getShowText());
         }
         event.consume();
      }
   }

   @Override public void filter_MOUSE_PRESSED(MouseEvent event)
   {
      if (!isActive())
         return;

      // Presses inside the hit box are consumed whichever button was used.
      if (hasHitMe((int)event.getX(), (int)event.getY()))
      {
         if (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY))
         {
            // right click event:
            event.consume();
         }
         event.consume();
      }
   }
  
   @Override public void filter_MOUSE_RELEASED(MouseEvent event)
   {
      if (!isActive())
         return;
      
      // Ends any drag and hides a showing menu, even for releases outside the hit box. The menu
      // then opens only on a right-click release inside the box while no edit window is open, at
      // screen coordinates converted from the canvas point.
      isDragging = false;
      if (contextMenu.isShowing())
      {
         contextMenu.hide();
      }
      if (hasHitMe((int)event.getX(), (int)event.getY()))
      {
         if (!annotations.isEditWindowShowing())
         {
            if (event.isPopupTrigger() || event.getButton().equals(MouseButton.SECONDARY))
            {
               // right click event:
               Point2D pnt = getParentCanvas().localToScreen(event.getX(), event.getY());
               contextMenu.show(getParentCanvas(), pnt.getX(), pnt.getY());
            }
         }
         event.consume();
      }
   }
   
   // dragging vars.  Save start positions for the original data.
   private long saveAnnoRecNumber = -1L;
   private double saveTextOffset = -1L;
   private double dragStartX;
   private double dragStartY;
   private boolean isDragging = false;

   @Override public void filter_DRAG_DETECTED(MouseEvent event)
   {
      // begins a drag operation, unless the position is locked
      if (!isActive())
         return;

      if (hasHitMe((int)event.getX(), (int)event.getY()))
      {
         // Start values are recorded even while locked, but isDragging stays false then, so
         // filter_MOUSE_DRAGGED does nothing.
         isDragging = !mnuPositionLocked.isSelected();
         // get the start position
         saveAnnoRecNumber = getAnnotation().getStartRecordNumber();
         saveTextOffset = getAnnotation().textOffset;
         dragStartX = event.getX(); 
         dragStartY = event.getY();
         event.consume();
      }
   }
   
   @Override public void filter_MOUSE_DRAGGED(MouseEvent event)
   {
      if (!isActive())
         return;
      
      if (isDragging)
      {

         // Update the text offset position when dragging in the Y-axis
         if (isUseTextOffset())
         {
            // On a 400-pixel canvas with an 18-pixel box, an offset of 395 is clamped to 382 and a
            // negative one to 0. The result is then stored as a bottom-based fraction, which draw
            // uses next time.
            double deltaY = event.getY() - dragStartY;
            getAnnotation().textOffset = saveTextOffset + deltaY;
            // trap the values to remain between 0 and height:
            if (getAnnotation().textOffset + hitBoxHeight >= parentCanvas.getHeight())
               getAnnotation().textOffset = parentCanvas.getHeight() - hitBoxHeight;
            if (getAnnotation().textOffset < 0.0d)
               getAnnotation().textOffset = 0.0d;
            getAnnotation().setyPosition(convertToGraphPercent(getAnnotation().textOffset));
         }
         
         // The X axis can't be dragged beyond the ends of the canvas:
         double deltax = event.getX() - dragStartX;
         // The left clamp keeps the pointer target at least half a box (9 pixels by default) from
         // the left edge.
         double halfWidth = hitBoxWidth/2;
         if (dragStartX + deltax <= halfWidth)
            deltax = halfWidth - dragStartX;

         if (dragStartX + deltax >= parentCanvas.getWidth() - halfWidth)
            deltax = parentCanvas.getWidth()+halfWidth - dragStartX - hitBoxWidth; 
         
         // new start record = deltaX * source zoom (records per pixel) + saveAnnoRecNumber
         long newPos = (long)((double)saveAnnoRecNumber + deltax * sourceZoomProperty.get());
         if (newPos >= 1 && newPos < maxXRecNo)
            getAnnotation().setStartRecordNumber(newPos);
         event.consume();
      }
   }
   
   /**
    * Turns a fraction measured from the bottom into a y pixel counted from the top: 0.25 of 400
    * gives 400 - 100 = 300.
    */
   public double screenPixelsFromBottom(double percent, double screenSize)
   {
      double percentInPixels = screenSize * percent;
      percentInPixels = screenSize - percentInPixels;
      return percentInPixels;
   }
   
   /**
    * Inverse of screenPixelsFromBottom on the parent canvas: y 300 of 400 gives 1 - 0.75 = 0.25.
    */
   public double convertToGraphPercent(double currentPos)
   {
      double graphValue = 1.0d - (double)currentPos/parentCanvas.getHeight();
      return graphValue;
   }

   /**
    * Locking and unlocking only set the menu check state that filter_DRAG_DETECTED reads.
    */
   public void setToLocked()
   {
      mnuPositionLocked.setSelected(true);
   }
   public void setToUnlocked()
   {
      mnuPositionLocked.setSelected(false);
   }


}
