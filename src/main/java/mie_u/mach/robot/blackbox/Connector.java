/*
 * Models a round terminal with three states that cycles on tap and draws itself on a Canvas. A
 * caller positions it with setRect, asks isHit whether a touch falls inside rectRgn, advances it
 * with nextState, and calls draw. draw paints a filled circle and an outline, but only in the
 * negative or positive state. writeToParcel and the private constructor write and read the same
 * seven ints in the same order, so the object can be stored in a Bundle.
 */
package mie_u.mach.robot.blackbox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/*-----------------------------------------------------------
 * The Class Connector
 */
public class Connector implements Parcelable {
	/**
	 * State codes stored in state; CNT_MAX_STATE is the count nextState uses to wrap back to the
	 * first code.
	 */
	public static final int CNT_NEG = 0;
	public static final int CNT_POS = 1;
	public static final int CNT_NON = 2;
	public static final int CNT_MAX_STATE = 3;
	
	public int state;			// neg / pos / non
	public boolean isVisible;
	public boolean isEnabled;
	public int rad;				// 半径 (pixel)
	public int colorNeg;		// 負電位のロック色
	public int colorPos;		// 正電位のロック色
	public int colorBorder;
	public int borderNeg;		// 負でのBorder幅
	public int borderPos;		// 正でのBorder幅
	public Rect rectRgn;

	/*---------------------------------------------------------------------------*/
	
	private Paint paint;

	public Connector() {
		state = CNT_NON;
		isVisible = true;
		isEnabled = true;
		rad = 10;
		colorNeg = Color.BLACK;
		colorPos = Color.LTGRAY;
		colorBorder = Color.LTGRAY;
		borderNeg = 2;
		borderPos = 2;

		paint = new Paint();
		rectRgn = new Rect(0, 0, 10, 10);
	}

	/**
	 * Reads fields in the order writeToParcel writes them; the two border widths are not in the
	 * parcel, so they stay at 2.
	 */
	private Connector(Parcel in) {
		this();
		borderNeg = 2;
		borderPos = 2;
		state = in.readInt();
		isVisible = in.readInt() != 0;
		isEnabled = in.readInt() != 0;
		rad = in.readInt();
		colorNeg = in.readInt();
		colorPos = in.readInt();
		colorBorder = in.readInt();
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
		out.writeInt(state);
		out.writeInt(isVisible ? 1 : 0);
		out.writeInt(isEnabled ? 1 :0);
		out.writeInt(rad);
		out.writeInt(colorNeg);
		out.writeInt(colorPos);
		out.writeInt(colorBorder);
	}
	
	public static final Parcelable.Creator<Connector> CREATOR = new Parcelable.Creator<Connector>() {
		@Override
		public Connector createFromParcel(Parcel in) {
			return new Connector(in);
		}

		@Override
		public Connector[] newArray(int size) {
			return new Connector[size];
		}
	};

	/*---------------------------------------------------------------------------*/
	
	public void nextState() {
		// Steps NEG(0) to POS(1) to NON(2) and back to NEG(0): from 2 the increment gives 3, and 3
		// % 3 is 0.
		state = ++state % CNT_MAX_STATE;
	}
	
	public boolean isHit(int px, int py) {
		// A hidden or disabled connector never reports a hit; Rect.contains excludes the right and
		// bottom edges.
		return isVisible && isEnabled ?  rectRgn.contains(px, py) : false;
	}

	public void draw(Canvas canvas) {
		if (isVisible && state != CNT_NON) {
			// The centre uses integer midpoints, e.g. the default region 0,0,10,10 gives a circle
			// centred at 5,5 with radius rad.
			int x = (rectRgn.left + rectRgn.right) / 2;
			int y = (rectRgn.top + rectRgn.bottom) / 2;
			int color;
			int border;
			if (state == CNT_NEG) {
				color = colorNeg;
				border = borderNeg;
			} else {
				color = colorPos;
				border = borderPos;
			}
			// A transparent state colour skips the fill, but the outline may still be drawn when
			// the border width is positive.
			if (color != Color.TRANSPARENT) {
				paint.setStyle(Style.FILL);
				paint.setColor(color);
				canvas.drawCircle(x, y, rad, paint);
			}
			if (border > 0) {
				paint.setStrokeWidth(border);
				paint.setStyle(Style.STROKE);
				paint.setColor(colorBorder);
				canvas.drawCircle(x, y, rad, paint);
			}
		}
	}

}
