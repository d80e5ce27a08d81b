/*
 * Draws a rotating 7 by 7 by 7 grid of translucent boxes coloured from the numeric rows of a text
 * file. main stores the file name from args[1] and launches the sketch class named in args[0].
 * draw rereads the file on every frame, takes the column count from the first line and reference
 * values from the last line, and colours each box from one of the final rows. If reading or
 * parsing the file or its last line fails, that frame shows only the cleared background.
 */
package velnora;

import processing.core.PApplet;

public class cubic extends PApplet {
  float boxSize = 40.0f;
  float margin = boxSize * 2;
  float depth = 400;
  int boxFill;
  String[] lines;
  int index = 0;
  static  String fName = null;

  // The library takes the size and renderer only here; setup's size() then finds them set.
  public void settings() {
    size(200, 200, P3D);
  }

  public void setup() {
    size(200, 200, P3D);
    noStroke();
  }

  public void draw() {
    background(255);
    translate(width / 2, height / 2, -depth / 2);
    rotateY(frameCount * PI / 300);
    rotateX(frameCount * PI / 300);
    int numBoxes = 1;
    int dimensions = 0;
    try { lines = loadStrings(fName);   }
    catch (Exception ex) { return; }

    if (lines == null) { return; }

    String [] lastLine = null;
    try {
      dimensions = new Integer(lines[0]).intValue();
      lastLine = split(lines[lines.length-1],' ');
    }
    catch (Exception ex) { return; }    
    Integer aL, bL, cL, sumL;
    int sum = 0;
    try {
      aL = new Integer(lastLine[1]);
      bL = new Integer(lastLine[2]);
      cL = new Integer(lastLine[3]);
      for (int i=1;i<dimensions;i++) {
        sum += new Integer(lastLine[i]).intValue();
      }
      sumL = new Integer(sum);
    }
    catch (Exception ex) { return; }

    // With depth 400, margin 80 and a 200 by 200 window, each loop runs from -120 to 120 in steps
    // of 40, giving 7 positions per axis.
    for (float i = -depth / 2 + margin; i <= depth / 2 - margin; i+= boxSize) {
      pushMatrix();
      for (float j = - height + margin; j <= height - margin; j+= boxSize) {
        pushMatrix();
        for (float k = - width + margin; k <= width - margin; k+= boxSize) {
	  try {
            // numBoxes counts back from the last line; an index below zero throws, and the catch
            // paints that box black at alpha 50.
            String[] pieces = split(lines[lines.length - numBoxes],' ');     
            
            Integer a = new Integer(pieces[1]);
            if (aL.intValue() > 0) { a = abs((255*a.intValue())/aL.intValue()); }
            Integer b = new Integer(pieces[2]);
            if (bL.intValue() > 0) { b =  abs((255*b.intValue())/bL.intValue()); }
            Integer c = new Integer(pieces[3]);
            if (cL.intValue() > 0) { c =  abs((255*c.intValue())/cL.intValue()); }
            sum = 0;
            for (int w=1;w<dimensions;w++) {
              sum += new Integer(pieces[w]).intValue();
            }
            Integer d = new Integer(sum);
            if (sumL.intValue() > 0) { d =  abs((255*sum)/sumL.intValue()); }

            // Fields 1 to 3 and the row sum are each scaled to 0-255 against the last line, and
            // each channel is that field's distance from the scaled sum. With dimensions 4 and
            // last line "x 10 20 30" (sum 60), the row "x 5 20 30" gives a 127, b 255, c 255, d
            // 233, so the colour is 106, 22, 22.
            boxFill =  color(abs(a.intValue()-d.intValue()), abs(b.intValue()-d.intValue()), abs(c.intValue()-d.intValue()), 50);
	  }
	  catch (Exception ex) {
            boxFill = color(0, 0, 0, 50);
	  }
	  numBoxes++;
	  // numBoxes resets to 1 when it reaches 40, so the boxes cycle through the last 39 lines of
	  // the file.
	  if (numBoxes >= boxSize) { numBoxes = 1; }

          pushMatrix();
          translate(k, j, i);
          fill(boxFill);
          box(boxSize, boxSize, boxSize);
          popMatrix();
        }
        popMatrix();
      }
      popMatrix();
    }
  }

  public static void main(String [] args) {
    fName = args[1];
    PApplet.main(new String [] { args[0] });
  }

}
