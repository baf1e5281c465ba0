/*
 * A round lamp with an on/off state, drawn as an oval filling rectRgn. State changes come from
 * toggleState or turnLight, and isHit tests touches only while the lamp is visible and enabled.
 * draw fills the oval with colorOn or colorOff and then outlines it. The parcel holds eight ints,
 * written and read in matching order; rectRgn is not stored, so a restored lamp keeps the default
 * 0,0,10,10 region until setRect is called.
 */
package mie_u.mach.robot.blackbox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/*--------------------------------------------------------------------------
 * Class Light
 */

public class Light implements Parcelable {
	public int id;				// Light ID
	public boolean state;		// on/off
	public boolean isVisible;
	public boolean isEnabled;
	public int colorOn;			// 点灯の色
	public int colorOff;		// 消灯(黒)の色
	public int stayColor;		// トグル動作ライトの枠色
	public int staySize;		// トグル動作ライトの枠太さ
	public Rect rectRgn;

	/*--------------------------------------------------------------------------*/

	private Paint paint;

	public Light() {
		state = false;
		isVisible = true;
		isEnabled = true;
		colorOn = Color.WHITE;
		colorOff = Color.BLACK;
		stayColor = Color.GRAY;
		staySize = 2;

		paint = new Paint();
		rectRgn = new Rect(0, 0, 10, 10);
	}

	/**
	 * Reading order must match writeToParcel exactly; id comes fourth, after the three flags, not
	 * first.
	 */
	private Light(Parcel in) {
		this();
		state = in.readInt() != 0;					// on/off
		isVisible = in.readInt() != 0;
		isEnabled = in.readInt() != 0;
		id = in.readInt();
		colorOn = in.readInt();						// 点灯の色
		colorOff = in.readInt();					// 消灯(黒)の色
		stayColor = in.readInt();
		staySize = in.readInt();
	}

	/**
	 * Coordinates are stored as given, not sorted; with x1 greater than x2 the Rect is empty and
	 * isHit returns false for every point.
	 */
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
		out.writeInt(isEnabled ? 1 :0);
		out.writeInt(id);
		out.writeInt(colorOn);					// 点灯の色
		out.writeInt(colorOff);					// 消灯(黒)の色
		out.writeInt(stayColor);
		out.writeInt(staySize);
	}

	public static final Parcelable.Creator<Light> CREATOR = new Parcelable.Creator<Light>() {
		@Override
		public Light createFromParcel(Parcel in) {
			return new Light(in);
		}

		@Override
		public Light[] newArray(int size) {
			return new Light[size];
		}
	};

	/*---------------------------------------------------------------------------*/

	public boolean isLightOn() {
		return state;
	}

	public void toggleState() {
		state = !state;
	}

	public void turnLight(boolean isOn) {
		state = isOn;
	}

	public boolean isHit(int px, int py) {
		return isVisible && isEnabled ?  rectRgn.contains(px, py) : false;
	}

	public void draw(Canvas canvas) {
		if (isVisible) {
			paint.setStyle(Style.FILL);
			paint.setColor(state ? colorOn : colorOff);
			// The float copy lets drawOval take the integer region, and the same RectF is reused
			// for the outline so both shapes coincide.
			RectF rect = new RectF(rectRgn.left, rectRgn.top, rectRgn.right, rectRgn.bottom);
			canvas.drawOval(rect, paint);
			// The outline in stayColor, staySize pixels wide, is drawn in both states, so an off
			// lamp still shows its edge against the background.
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(staySize);
			paint.setColor(stayColor);
			canvas.drawOval(rect, paint);
		}
	}
}
