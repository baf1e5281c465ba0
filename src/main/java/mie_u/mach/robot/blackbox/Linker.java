/*
 * Draws a straight link across the middle of its rectangle, either vertically or horizontally, and
 * shows it only while state is true. Callers place it with setRect, flip it with toggleState after
 * isHit reports a touch, and call draw to paint it. The parcel keeps the four flags, the colour
 * and the width, in the order the private constructor reads them back.
 */
package mie_u.mach.robot.blackbox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/*--------------------------------------------------------------------------
 * class Linker
 */

public class Linker implements Parcelable {
	public boolean state;
	public boolean isVisible;
	public boolean isEnabled;
	/**
	 * When true, the line runs at the horizontal centre from top to bottom; otherwise it runs at
	 * the vertical centre from left to right.
	 */
	public boolean isVert;			// false:横持ち
	public int color;				// 線色
	public int lineSize;
	public Rect rectRgn;

	/*----------------------------------------------------------------------------*/

	private Paint paint;

	public Linker() {
		state = false;
		isVisible = true;
		isEnabled = true;
		color = Color.LTGRAY;
		lineSize = 2;

		paint = new Paint();
		rectRgn = new Rect(0, 0, 10, 10);
	}

	/**
	 * Reads in the same order writeToParcel writes; paint and rectRgn are made new.
	 */
	private Linker(Parcel in) {
		this();
		state = in.readInt() != 0;
		isVisible = in.readInt() != 0;
		isEnabled = in.readInt() != 0;
		isVert = in.readInt() != 0;
		color = in.readInt();
		lineSize = in.readInt();
	}

	public void setRect(int x1, int y1, int x2, int y2) {
		rectRgn.left = x1;
		rectRgn.right = x2;
		rectRgn.top = y1;
		rectRgn.bottom = y2;
	}

	/*---------------------------------------------------------------------------*/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(state ? 1 : 0);
		out.writeInt(isVisible ? 1 : 0);
		out.writeInt(isEnabled ? 1 : 0);
		out.writeInt(isVert ? 1 : 0);
		out.writeInt(color);
		out.writeInt(lineSize);
	}

	public static final Parcelable.Creator<Linker> CREATOR = new Parcelable.Creator<Linker>() {
		@Override
		public Linker createFromParcel(Parcel in) {
			return new Linker(in);
		}

		@Override
		public Linker[] newArray(int size) {
			return new Linker[size];
		}
	};

	/*---------------------------------------------------------------------------*/

	public void toggleState() {
		state = !state;
	}

	public boolean isHit(int px, int py) {
		return isVisible && isEnabled ?  rectRgn.contains(px, py) : false;
	}

	public void draw(Canvas canvas) {
		// A false state draws nothing, so an unlinked position stays invisible even when isVisible
		// is true.
		if (isVisible && state) {
			paint.setColor(color);
			paint.setStrokeWidth(lineSize);
			if (isVert) {
				// Integer midpoint, e.g. left 10 and right 25 give x = 17; the line then spans the
				// full height of the region.
				int x = (rectRgn.left + rectRgn.right) / 2;
				canvas.drawLine(x, rectRgn.top, x, rectRgn.bottom, paint);
			} else {
				int y = (rectRgn.top + rectRgn.bottom) / 2;
				canvas.drawLine(rectRgn.left, y, rectRgn.right, y, paint);
			}
		}
	}
}
