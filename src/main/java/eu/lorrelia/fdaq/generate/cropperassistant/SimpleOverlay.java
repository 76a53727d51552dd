/*
 * Builds up an ImageJ overlay with stroked shapes through a fluent helper: with(color, stroke)
 * returns an OverlayWorker bound to this overlay, and each worker call wraps a geometry in a
 * ShapeRoi, styles it, appends it and returns the worker for chaining.
 */
package eu.lorrelia.fdaq.generate.cropperassistant;

import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class SimpleOverlay extends Overlay {
	
	public class OverlayWorker {
		
		private final Overlay overlay;
		private final Color color;
		private final BasicStroke stroke;
		
		public OverlayWorker(Overlay overlay, Color color, BasicStroke stroke) {
			this.overlay = overlay;
			this.color = color;
			this.stroke = stroke;
		}
		
		public OverlayWorker line(float x0, float y0, float x1, float y1) {
			this.add(new ShapeRoi(new Line2D.Float(x0, y0, x1, y1)));
			return this;
		}
		
		/**
		 * Moves each endpoint toward the other by half the stroke width on each axis where they
		 * differ: width 2 turns (0,0)-(10,0) into (1,0)-(9,0), with y unchanged because the signum
		 * of 0 is 0.
		 */
		public OverlayWorker line(float x0, float y0, float x1, float y1, boolean treatStrokeAsStride) {
			if (treatStrokeAsStride) {
				float halfStrokeWidth = 0.5f * this.stroke.getLineWidth();
				float sx = Math.signum(x1 - x0) ;
				float sy = Math.signum(y1 - y0) ;
				x0 += sx * halfStrokeWidth;
				x1 -= sx * halfStrokeWidth;
				y0 += sy * halfStrokeWidth;
				y1 -= sy * halfStrokeWidth;
			}
			return line(x0, y0, x1, y1);
		}
		
		public OverlayWorker rectangle(float x0, float y0, float x1, float y1) {
			this.add(new ShapeRoi(new Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0)));
			return this;
		}

		/**
		 * Insets every side by half the stroke width: width 2 turns (0,0)-(10,10) into
		 * (1,1)-(9,9), so the stroke's outer edge stays on the given bounds.
		 */
		public OverlayWorker rectangle(float x0, float y0, float x1, float y1, boolean treatStrokeAsStride) {
			float halfStrokeWidth = treatStrokeAsStride ? 0.5f * this.stroke.getLineWidth() : 0;
			return rectangle(x0 + halfStrokeWidth, y0 + halfStrokeWidth, x1 - halfStrokeWidth, y1 - halfStrokeWidth);
		}

		public OverlayWorker circle(float xc, float yc, float radius) {
			return this.ellipse(xc, yc, radius, radius);
		}

		public OverlayWorker ellipse(float xc, float yc, float radiusX, float radiusY) {
			this.add(new ShapeRoi(new OvalRoi(xc - radiusX, yc - radiusY, 2 * radiusX, 2 * radiusY)));
			return this;
		}

		/**
		 * An int angle is read as degrees and a float angle as radians, so 45 and 45f draw
		 * different crosses.
		 */
		public OverlayWorker cross(float xc, float yc, float radius, int angleDegrees) {
			return this.cross(xc, yc, radius, angleDegrees, false);
		}
		
		public OverlayWorker cross(float xc, float yc, float radius, float anglePi) {
			return this.cross(xc, yc, radius, anglePi, false);
		}
		
		public OverlayWorker cross(float xc, float yc, float radius, int angleDegrees, boolean treatStrokeAsStride) {
			return this.cross(xc, yc, radius, (float) ((Math.PI * angleDegrees)/180d), treatStrokeAsStride);
		}
		
		/**
		 * The second segment runs along (-dy, dx), perpendicular to the first, and both segments
		 * span 2·radius through the centre.
		 */
		public OverlayWorker cross(float xc, float yc, float radius, float anglePi, boolean treatStrokeAsStride) {
			float dx = (float) (radius * Math.cos(anglePi));
			float dy = (float) (radius * Math.sin(anglePi));
			return this.line(xc - dx, yc - dy, xc + dx, yc + dy, treatStrokeAsStride).line(xc + dy, yc - dx, xc - dy, yc + dx, treatStrokeAsStride);
		}
		
		private void add(Roi roi) {
			roi.setStrokeColor(this.color);
			roi.setStroke(this.stroke);
			this.overlay.add(roi);
		}

	}
	
	public SimpleOverlay() {
		super();
	}
	
	/**
	 * A null overlay leaves this one empty.
	 */
	public SimpleOverlay(Overlay overlay) {
		super();
		if (overlay != null) {
			super.add(overlay);
		}
	}
	
	/**
	 * Each worker writes into this overlay, so workers with different styles can add to it in
	 * turn.
	 */
	public OverlayWorker with(Color color, BasicStroke stroke) {
		return new OverlayWorker(this, color, stroke);
	}

}
