/*
 * A rounded push button that works either as a momentary switch or as a toggle. state is a bit set
 * in which BTN_ON (1) marks it lit and BTN_PUSH (2) marks it held down, so BTN_ON|BTN_PUSH is 3. A
 * caller uses isHit, then pushedButton on touch down, and releasedButton or clickedButton on
 * release. draw paints the fill, the border and the centred label from those bits, and setRect
 * also derives textSize from the region size.
 */
package mie_u.mach.robot.blackbox;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/*-----------------------------------------------------------
 * class PushSw
 */
public class PushSw implements Parcelable {
	/**
	 * Bit values for state; BTN_GAP and BTN_ROUND are the pixel inset and corner radius used by
	 * draw, and BTN_GAP is also the default pressed-border width.
	 */
	public static final int BTN_OFF = 0;
	public static final int BTN_ON = 1;
	public static final int BTN_PUSH = 2;
	public static final int BTN_GAP = 2;
	public static final int BTN_ROUND = 5;
	
	public int state;			// on/push
	public boolean isVisible;
	public boolean isEnabled;
	public boolean isToggle;	// トグル動作するならtrue
	public String label;		// ボタンに書くラベル文字
	public float textSize;
	public int colorOn;			// 点灯中の色
	public int colorOff;		// 停止中の色
	public int colorText;
	public int borderColor;
	public int borderSize;
	public int borderPush;		// 押下時の枠幅
	public Rect rectRgn;

	/*---------------------------------------------------------------------------*/
	
	private Paint paint;
	private Paint paintText;

	public PushSw() {
		state = BTN_OFF;
		isVisible = true;
		isEnabled = true;
		isToggle = false;
		label = "";
		textSize = 0;
		colorOn = Color.GRAY;
		colorOff = Color.DKGRAY;
		colorText = Color.BLACK;
		borderColor = colorOn;
		borderSize = 2;
		borderPush = BTN_GAP;

		paint = new Paint();
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		rectRgn = new Rect(0, 0, 10, 10);
	}

	/**
	 * Border widths are not stored in the parcel and are reset to 2; paint, paintText and rectRgn
	 * are made new.
	 */
	private PushSw(Parcel in) {
		this();
		borderSize = 2;
		borderPush = 2;
		state = in.readInt();					// on/push
		isVisible = in.readInt() != 0;
		isEnabled = in.readInt() != 0;
		isToggle = in.readInt() != 0;
		label = in.readString();
		textSize = in.readFloat();
		colorOn = in.readInt();					// 点灯の色
		colorOff = in.readInt();				// 消灯の色
		colorText = in.readInt();				// ボタンに書く文字の色
		borderColor = in.readInt();
	}

	public void setRect(int x1, int y1, int x2, int y2) {
		rectRgn.left = x1;
		rectRgn.right = x2;
		rectRgn.top = y1;
		rectRgn.bottom = y2;
		// Text is 40% of the shorter side, e.g. a 100×60 region gives 60 × 0.4 = 24.
		textSize = (float) (Math.min(rectRgn.height(), rectRgn.width()) * 0.4);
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
		out.writeInt(isToggle ? 1 : 0);
		out.writeString(label);
		out.writeFloat(textSize);
		out.writeInt(colorOn);					// 点灯の色
		out.writeInt(colorOff);					// 消灯の色
		out.writeInt(colorText);
		out.writeInt(borderColor);
	}

	public static final Parcelable.Creator<PushSw> CREATOR = new Parcelable.Creator<PushSw>() {
		@Override
		public PushSw createFromParcel(Parcel in) {
			return new PushSw(in);
		}

		@Override
		public PushSw[] newArray(int size) {
			return new PushSw[size];
		}
	};
	
	/*---------------------------------------------------------------------------*/
	
	public boolean isButtonOn() {
		return (state & BTN_ON)  == BTN_ON;
	}
	public boolean isButtonPushed() {
		return (state & BTN_PUSH) == BTN_PUSH;
	}
	/**
	 * Returns the flipped on bit without the push bit and does not change state itself.
	 */
	public int toggleState() {
		return isButtonOn() ? BTN_OFF : BTN_ON;
	}
	public void pushedButton() {
		// A toggle keeps its on bit and adds the push bit; a momentary button becomes 3, lit and
		// pressed.
		state = isToggle ? state | BTN_PUSH : BTN_ON | BTN_PUSH; 
	}
	public void releasedButton() {
		state = isToggle ? state & ~BTN_PUSH : BTN_OFF;
	}
	public void clickedButton() {
		// A toggle flips its on bit: state 3 (on, pressed) gives 0, and state 2 (off, pressed)
		// gives 1. A momentary button ends off in every case.
		state = isToggle ? toggleState() & ~BTN_PUSH : BTN_OFF;
	}
	
	
	public boolean isHit(int px, int py) {
		return isVisible && isEnabled ?  rectRgn.contains(px, py) : false;
	}

	public void draw(Canvas canvas) {
		if (isVisible) {
			paint.setStyle(Style.FILL);
			paint.setColor(isButtonOn() ? colorOn : colorOff);
			// The body is inset BTN_GAP pixels on each side, leaving room for the stroke drawn
			// along its edge.
			RectF rect = new RectF(rectRgn.left  + BTN_GAP, rectRgn.top  + BTN_GAP,
								   rectRgn.right - BTN_GAP, rectRgn.bottom - BTN_GAP);
			canvas.drawRoundRect(rect, BTN_ROUND, BTN_ROUND, paint);

			// While held down, a white border borderPush pixels wide replaces the normal border; a
			// borderPush of 0 falls back to the normal one.
			if (isButtonPushed() && borderPush > 0) {
				paint.setStrokeWidth(borderPush);
				paint.setColor(Color.WHITE);
			} else {
				paint.setStrokeWidth(borderSize);
				paint.setColor(borderColor);
			}
			paint.setStyle(Style.STROKE);
			canvas.drawRoundRect(rect, BTN_ROUND, BTN_ROUND, paint);
			

			if (label != null && label.length() > 0 && textSize > 0) {
				paintText.setStyle(Paint.Style.FILL);
				paintText.setColor(colorText);
				paintText.setTextSize(textSize);
				paintText.setTextAlign(Paint.Align.CENTER);

				// テキスト (label) 描画の中心位置設定
				FontMetrics fm = paintText.getFontMetrics();
				float centerX = rectRgn.width() / 2;
				// ascent is negative and descent positive, so subtracting their half-sum moves the
				// baseline down to centre the glyphs vertically; e.g. ascent −20 and descent 5
				// lower it by 7.5.
				float centerY = rectRgn.height() / 2 - (fm.ascent + fm.descent) / 2;

				// テキスト（label）を描画
				canvas.drawText(label, rect.left + centerX, rect.top + centerY, paintText);
			}
		}
	}

}
