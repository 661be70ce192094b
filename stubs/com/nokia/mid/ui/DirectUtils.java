/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: hands out a
 * DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion with the matching Sprite
 * transform (a turn of 90 degrees counter-clockwise is Sprite's 270 degrees clockwise).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
   public static DirectGraphics getDirectGraphics(final Graphics graphics) {
      return new DirectGraphics() {
         public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            int transform;
            switch (manipulation) {
            case ROTATE_90:
               transform = Sprite.TRANS_ROT270;
               break;
            case ROTATE_180:
               transform = Sprite.TRANS_ROT180;
               break;
            case ROTATE_270:
               transform = Sprite.TRANS_ROT90;
               break;
            case FLIP_HORIZONTAL:
               transform = Sprite.TRANS_MIRROR;
               break;
            case FLIP_VERTICAL:
               transform = Sprite.TRANS_MIRROR_ROT180;
               break;
            default:
               transform = Sprite.TRANS_NONE;
            }
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
         }
      };
   }
}
