/*
 * Draws a five-by-five puzzle board and runs three puzzle modes chosen by mainAct.gameType: Logic,
 * LFSR and Lot. init creates the element objects, and recalcLayout places them from the view size.
 * initGame picks a random hidden answer (conLogic, typLogic and the light ids), snapshots it for
 * resumeGame, and then makeField shows and enables the elements the current mode uses.
 * onTouchEvent pairs each press with its release and recomputes the lights from the hidden answer.
 * isAllRight compares the player's board with that answer.
 */
package mie_u.mach.robot.blackbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SimpleView extends View {

	public static final int NUM_SW = 5;
	public static final int NUM_LIGHT = 5;
	/**
	 * One connector and one linker per (light column, switch row) cell; getId maps a cell to an
	 * index in these arrays.
	 */
	public static final int NUM_CONNECT = NUM_LIGHT * NUM_SW;
	public static final int NUM_LINKER = NUM_SW * NUM_SW;
	
	private static final String TAG = "BlackBox";
	
    private static final int LIGHT_GAP = 2;
    /**
     * recalcLayout scales LINE_SIZE, MIN_HEIGHT and CONNECT_RAD by display density, while
     * LIGHT_GAP is used as raw pixels.
     */
    private static final int LINE_SIZE = 2;
    private static final int MIN_HEIGHT = 48;
    
    private static final int CONNECT_RAD = 10;
    
    /**
     * Indexes into swPush for LFSR mode: 4 shows the feedback type, 1 loads and 2 shifts.
     */
    private static final int SW_LFSR = NUM_SW - 1;
    private static final int SW_LOAD = 1;
    private static final int SW_SHIFT = NUM_SW - 3;
 
	// { ライトIDの並び(5進数), 最小本数 }
	private static final int minLineTable[][] = {
	// NUM_LIGHT = 5
		{194, 0}, {198, 1}, {214, 1}, {222, 2}, {238, 2}, {242, 3},
		{294, 1}, {298, 2}, {334, 2}, {346, 3}, {358, 3}, {366, 4},
		{414, 2}, {422, 3}, {434, 3}, {446, 4}, {482, 4}, {486, 5},
		{538, 3}, {542, 4}, {558, 4}, {566, 5}, {582, 5}, {586, 6},
		{694, 1}, {698, 2}, {714, 2}, {722, 3}, {738, 3}, {742, 4},
		{894, 2}, {898, 3}, {954, 3}, {970, 4}, {978, 4}, {990, 5},
		{1014, 3}, {1022, 4}, {1054, 4}, {1070, 5}, {1102, 5}, {1110, 6},
		{1138, 4}, {1142, 5}, {1178, 5}, {1190, 6}, {1202, 6}, {1210, 7},
		{1294, 2}, {1298, 3}, {1334, 3}, {1346, 4}, {1358, 4}, {1366, 5},
		{1394, 3}, {1398, 4}, {1454, 4}, {1470, 5}, {1478, 5}, {1490, 6},
		{1634, 4}, {1646, 5}, {1654, 5}, {1670, 6}, {1726, 6}, {1730, 7},
		{1758, 5}, {1766, 6}, {1778, 6}, {1790, 7}, {1826, 7}, {1830, 8},
		{1914, 3}, {1922, 4}, {1934, 4}, {1946, 5}, {1982, 5}, {1986, 6},
		{2014, 4}, {2022, 5}, {2054, 5}, {2070, 6}, {2102, 6}, {2110, 7},
		{2134, 5}, {2146, 6}, {2154, 6}, {2170, 7}, {2226, 7}, {2230, 8},
		{2382, 6}, {2386, 7}, {2402, 7}, {2410, 8}, {2426, 8}, {2430, 9},
		{2538, 4}, {2542, 5}, {2558, 5}, {2566, 6}, {2582, 6}, {2586, 7},
		{2638, 5}, {2642, 6}, {2678, 6}, {2690, 7}, {2702, 7}, {2710, 8},
		{2758, 6}, {2766, 7}, {2778, 7}, {2790, 8}, {2826, 8}, {2830, 9},
		{2882, 7}, {2886, 8}, {2902, 8}, {2910, 9}, {2926, 9}, {2930, 10},
	};

// View -----------------------------

    private int dx, dy;
    /**
     * dr is a light's radius and dh is half a switch's height.
     */
    private int dr, dh;
    /**
     * Offsets that centre the cell grid when the view size is not an exact multiple of dx or dy.
     */
    private int x0, y0;
    /**
     * Stays zero until onSizeChanged runs, and recalcLayout does nothing while either dimension is
     * zero.
     */
    private int width = 0;
    private int height = 0;
    private int lineSize;	// 枠の幅
    private Paint paint;
    private Linker linker[];
    private Light light[];
    private Connector connect[];
    private PushSw swPush[];
    private PushSw swLight[];
    private PushSw swLfsr;
    private int colorsOn[];
    private int colorsOff[];
    /**
     * Index of the element pressed by ACTION_DOWN, or -1; ACTION_UP acts only when it lands on
     * this same element.
     */
    private int preSwPush = -1;
    private int preSwLight = -1;
    private int preConnect = -1;
    private int preLinker = -1;
    /**
     * The view must be hosted by a MainActivity, because every mode decision reads gameType from
     * it.
     */
    private MainActivity mainAct = null;
    
// Logic ----------------------------

    private int trial;					// 試行回数
    /**
     * While true, onTouchEvent swallows every touch without changing anything.
     */
    public boolean isComplete;			// ゲーム終了?
    /**
     * Hidden answer with one connector state per cell. The lights are computed from this array and
     * never from what the player set on connect.
     */
    private int conLogic[] = new int[NUM_CONNECT];		// 回路
    /**
     * A nonzero entry makes that light column an AND of its connections; zero makes it an OR.
     */
    private int typLogic[] = new int[NUM_SW];			// どのスイッチがAND論理になるか
    
// Resume ----------------------------
    
    private int saveConLogic[] = new int[NUM_CONNECT];	// 初期設定データ記憶用
    private int saveLightId[] = new int[NUM_LIGHT];
    private int saveTypLogic[] = new int[NUM_SW];

    public SimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleView(Context context) {
        super(context);
        init(context);
    }

    public SimpleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
    	// The cast throws ClassCastException if the context is not a MainActivity.
    	mainAct = (MainActivity)context;
		// 設定ファイルのカラー設定値を取得
		colorsOn = getResources().getIntArray(R.array.colorsOn);
		// Indexed by light and switch position and by light id, so both arrays need at least
		// NUM_LIGHT entries.
		colorsOff = getResources().getIntArray(R.array.colorsOff);
        
    	setFocusable(true);
        paint = new Paint();
        // 個々のView準備
        swPush = new PushSw[NUM_SW];
        for (int i = 0; i < swPush.length; i++) swPush[i] = new PushSw();
        swLight = new PushSw[NUM_SW];
        for (int i = 0; i < swLight.length; i++) swLight[i] = new PushSw();
        light = new Light[NUM_LIGHT];
        for (int i = 0; i < light.length; i++) light[i] = new Light();
        connect = new Connector[NUM_CONNECT];
        for (int i = 0; i < connect.length; i++) connect[i] = new Connector();
        linker = new Linker[NUM_LINKER];
        for (int i = 0; i < linker.length; i++) linker[i] = new Linker();
        swLfsr = new PushSw();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // View上の位置・大きさ設定
        recalcLayout();
    }

    private void recalcLayout() {
    	// Before the first layout pass the size is zero, so positions stay unset until
    	// onSizeChanged calls this again.
    	if (width * height == 0) return;
    	float density = getResources().getDisplayMetrics().density;
    	
    	lineSize = (int) (LINE_SIZE * density);
		// The grid is NUM_SW+2 = 7 cells wide and NUM_SW+3 = 8 cells tall; a 710x800 view gives
		// dx=101, dy=100 and x0=(710-707)/2=1.
		dx = width / (NUM_SW + 2);
		dy = height / (NUM_SW + 3);
		// With dy=100 and density 2 this is min(100, 96)/2 = 48, so switch height is capped at
		// MIN_HEIGHT dp.
		dh = (int) (Math.min(dy, MIN_HEIGHT * density) / 2);
    	// With dx=dy=100 this gives 100/2-2 = 48, leaving a small gap between neighbouring lights.
    	dr = Math.min(dx, dy) / 2 - LIGHT_GAP;
		x0 = (width - dx * (NUM_SW + 2)) / 2;
		y0 = (height - dy * (NUM_SW + 3)) / 2;

		int dyLight = 0;
		// In Logic the switch row sits below the lights, so the connector, linker and push-switch
		// rows below it move down by one row.
		if (mainAct.gameType == MainActivity.GAME_LOGIC) dyLight = dy;

		int x = x0 + dx;
		int y = y0 + dy;
        for (int i = 0; i < NUM_LIGHT; i++) {
        	// The lights sit in grid columns 1 to 5, with their bottom edge on row 1 and a height
        	// of 2*dr.
        	light[i].setRect(x - dr, y - 2 * dr, x + dr, y);
        	light[i].staySize = lineSize;
        	x += dx;
        }
        // Light switches start half a cell left, so each one is centred under its light column.
        x = x0 + dx / 2;
        if (mainAct.gameType == MainActivity.GAME_LOGIC) {
            y = y0 + dy * 2 - dh;
        } else {
        	y = y0 + dy * 7;
        }
		for (int i = 0; i < NUM_LIGHT; i++) {
			swLight[i].setRect(x, y - LIGHT_GAP, x + dx, y + 2 * dh - LIGHT_GAP);
			swLight[i].borderSize = lineSize;
			swLight[i].borderPush = lineSize;
			swLight[i].colorOn = colorsOn[i];
			swLight[i].colorOff = colorsOff[i];
			x += dx;
		}
        // Push switches sit in column 6, index 0 lowest. Because y steps up by dy, swPush[j] is
        // centred on the same row as connector row j.
        x = x0 + dx * 6;
        y = y0 + dy * (NUM_SW + 1) + dyLight;
		for (int i = 0; i < NUM_SW; i++) {
			swPush[i].setRect(x - LIGHT_GAP, y - dh, x + dx - LIGHT_GAP, y + dh);
			swPush[i].borderSize = lineSize;
			swPush[i].borderPush = lineSize;
			y -= dy;
		}

		int r = (int) (CONNECT_RAD * density); 
		x = x0 + dx / 2;
        for (int i = 0; i < NUM_LIGHT; i++) {
        	// Row j of column i spans rows 5.5-j to 6.5-j, which centres the connector on the
        	// light column and the switch row.
        	y = y0 + dy * NUM_SW + dy / 2 + dyLight;
    		for (int j = 0; j < NUM_SW; j++) {
    			int n = getId(i, j);
	            connect[n].setRect(x, y, x + dx, y + dy);
	            connect[n].rad = r;
	            connect[n].borderNeg = lineSize;
	            connect[n].borderPos = lineSize;
    			y -= dy;
    		}
   			x += dx;
		}
   		// Linkers start one full cell right, so linker (i, j) spans from light column i to column
   		// i+1, which is the rung that getLotLight follows.
   		x = x0 + dx;
        for (int i = 0; i < NUM_LIGHT; i++) {
        	y = y0 + dy * NUM_SW + dy / 2 + dyLight;
    		for (int j = 0; j < NUM_SW; j++) {
    			int n = getId(i, j);
	            linker[n].setRect(x, y, x + dx, y + dy);
	            linker[n].lineSize = lineSize;
    			y -= dy;
    		}
   			x += dx;
		}
		int yl = y0 + dy * 3;
		int ys = y0 + dy * NUM_SW;
		int xl = x0 + dx / 2;
		int xr = x0 + dx * NUM_SW;
		// The wide LFSR band covers rows 2.5 to 5.5 and is drawn last, so it sits on top of the
		// rows it covers.
		swLfsr.setRect(xl + dx / 4, yl - dy / 2, xr + dx / 4, ys + dy / 2);
		// Reuses the LFSR push switch's text size so both labels match.
		swLfsr.textSize = swPush[SW_LFSR].textSize;
		swLfsr.colorOff = Color.BLACK;
		swLfsr.colorOn = Color.DKGRAY;
		swLfsr.colorText = Color.WHITE;
		swLfsr.label = "<- Shift Regs. --";
		swLfsr.borderColor = Color.WHITE;
		swLfsr.borderSize = lineSize;
		swLfsr.borderPush = lineSize;
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		paint.setStrokeWidth(lineSize);
		int x = x0 + dx;
		// This value lacks y0, which drawLine adds, so each vertical wire runs from row 1 to row
		// NUM_SW+2.
		int y = dy * (NUM_SW + 2);
		for (int i = 0; i < NUM_SW; i++) {
			paint.setColor(linker[0].color);
			// Wires are drawn before every element so the elements paint over them.
			canvas.drawLine(x, y0 + dy, x, y0 + y, paint);
			x += dx;
		}
		// LFSR用の線
		if (mainAct.gameType == MainActivity.GAME_LFSR) {
			// Feedback wire in LFSR mode: down from row 2 in column 6.5, then left along row 3 to
			// column 5.
			int yl = y0 + dy * 2;
			int ys = y0 + dy * 3;
			int xl = x0 + dx * NUM_SW;
			int xr = x0 + dx * (NUM_SW + 1) + dx / 2;
			canvas.drawLine(xr, yl, xr, ys, paint);
			canvas.drawLine(xl, ys, xr, ys, paint);
		}
        for (int i = 0; i < NUM_LINKER; i++) linker[i].draw(canvas);
        for (int i = 0; i < NUM_SW; i++) swPush[i].draw(canvas);
        for (int i = 0; i < NUM_SW; i++) swLight[i].draw(canvas);
        for (int i = 0; i < NUM_LIGHT; i++) light[i].draw(canvas);
        for (int i = 0; i < NUM_CONNECT; i++) connect[i].draw(canvas);
        swLfsr.draw(canvas);
    }

    
    // ============== スイッチ系処理 ==============
    
    private void showTrial() {
    	TextView text = mainAct.findViewById(R.id.textTrial);
    	// The null check skips layouts that have no trial counter.
    	if (text != null) text.setText(String.valueOf(trial));
    }
    
    /**
     * Each hit test returns the first hit index or -1. The four tests run independently, and
     * connector and linker cells overlap by half a cell, so one touch can hit both.
     */
    private int getSwPush(int x, int y) {
        for (int i = 0; i < swPush.length; i++) {
        	if (swPush[i].isHit(x, y)) return i;
        }
        return -1;
    }
    
    private int getSwLight(int x, int y) {
        for (int i = 0; i < swLight.length; i++) {
        	if (swLight[i].isHit(x, y)) return i;
        }
        return -1;
    }
    
    private int getConnector(int x, int y) {
        for (int i = 0; i < connect.length; i++) {
            if (connect[i].isHit(x, y)) return i;
        }
        return -1;
    }

    private int getLinker(int x, int y) {
        for (int i = 0; i < linker.length; i++) {
            if (linker[i].isHit(x, y)) return i;
        }
        return -1;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Returning true still consumes the gesture, so later MOVE and UP events also arrive here
    	// and are ignored.
    	if (isComplete) return true;
        int x = (int)event.getX();
        int y = (int)event.getY();
        int tempSwPush = getSwPush(x, y);
        int tempSwLight = getSwLight(x, y);
        int tempConnect = getConnector(x, y);
        int tempLinker = getLinker(x, y);
        boolean isChanged = false;
        switch (event.getAction()) {
        // Presses only record which element is under the finger. Switches show their pressed look
        // at once, and connectors and linkers wait for the release.
        case MotionEvent.ACTION_DOWN:
            if (tempSwPush >= 0) {
            	swPush[tempSwPush].pushedButton();
            	preSwPush = tempSwPush;
            	isChanged = true;
            }
            if (tempSwLight >= 0) {
            	swLight[tempSwLight].pushedButton();
            	if (mainAct.gameType == MainActivity.GAME_LOT) {
            		// In Lot, the light at the end of the pressed switch's path is recomputed from
            		// the button's new state.
            		setLotLight(tempSwLight);
            	}
            	preSwLight = tempSwLight;
            	isChanged = true;
            }
            if (tempConnect >= 0) preConnect = tempConnect;
            if (tempLinker >= 0) preLinker = tempLinker;
            break;
        case MotionEvent.ACTION_UP:
        	// Every completed push-switch click counts as one trial, whatever the mode.
        	if (tempSwPush >= 0 && tempSwPush == preSwPush) {
        		swPush[tempSwPush].clickedButton();
                if (mainAct.gameType == MainActivity.GAME_LOGIC) {
                	setLogicAllLight();
                } else if (mainAct.gameType == MainActivity.GAME_LFSR) {
                	if (tempSwPush == SW_LOAD) {
                		// Only the Load and Shift indexes act in LFSR; other push switches just
                		// change their own state.
                		loadAllLight();
                	} else if (tempSwPush == SW_SHIFT) {
                		shiftAllLight();
                	}
                }
            	trial++;
        		preSwPush = -1;
        		isChanged = true;
            }
        	if (tempSwLight >= 0 && tempSwLight == preSwLight) {
        		swLight[tempSwLight].clickedButton();
                if (mainAct.gameType == MainActivity.GAME_LOT) {
                	setLotLight(tempSwLight);
                }
        		preSwLight = -1;
        		isChanged = true;
        	}
            if (tempConnect >= 0 && tempConnect == preConnect) {
        		// A connector cycles to its next state on each completed tap.
        		connect[tempConnect].nextState();
            	preConnect = -1;
        		isChanged = true;
            }
            if (tempLinker >= 0 && tempLinker == preLinker) {
        		// In Lot a rejected rung leaves isChanged false, so neither the counter nor the
        		// board is redrawn.
        		if (mainAct.gameType == MainActivity.GAME_LOT) {
        			// 隣に線があるところには引けない
        			if (!isNeighborLinker(tempLinker)) {
        				linker[tempLinker].toggleState();
        				// In Lot, trial counts the rungs that are drawn: adding one raises it
        				// and removing one lowers it.
        				if (linker[tempLinker].state) trial++;
        				else trial--;
        				isChanged = true;
        			}
        		} else {
        			// Outside Lot a linker toggles with no neighbour check and does not change
        			// trial.
        			linker[tempLinker].toggleState();
        			isChanged = true;
        		}
            	preLinker = -1;
            }
            break;
        case MotionEvent.ACTION_MOVE:
        	// 戻った・移動しただけ・別のスイッチにボタンを素早く移動
            if (preSwPush >= 0 && tempSwPush != preSwPush) {
            	swPush[preSwPush].releasedButton();
            	preSwPush = -1;
            	isChanged = true;
            }
            if (preSwLight >= 0 && tempSwLight != preSwLight) {
            	swLight[preSwLight].releasedButton();
            	if (mainAct.gameType == MainActivity.GAME_LOT) {
            		// Lot re-routes the light again after the cancel, so it follows the button's
            		// released state.
            		setLotLight(preSwLight);
            	}
            	preSwLight = -1;
            	isChanged = true;
            }
            // Connectors and linkers simply forget the press, so a release elsewhere does nothing.
            if (preConnect >= 0 && tempConnect != preConnect) preConnect = -1;
            if (preLinker >= 0 && tempLinker != preLinker) preLinker = -1;
        	break;
        }
        // The trial text and redraw are refreshed only when some element actually changed.
        if (isChanged) {
        	showTrial();
        	invalidate();
        }
        return true;
    }

    // 横i, 縦jの位置のNoを返す
    private int getId(int ix, int jy) {
    	// Column-major order: (2, 3) gives 2*5+3 = 13, so ids 0 to 4 are column 0 from bottom to
    	// top.
    	return ix * NUM_SW + jy;
    }
    
    private boolean isNeighborLinker(int id) {
    	// Id 7 is column 1 and row 2, so it checks linkers 2 and 12, the rungs on the same row on
    	// either side.
    	int ix = id / NUM_SW, iy = id % NUM_SW; 
    	return ((ix > 0) && (linker[getId(ix - 1, iy)].state)) 
    			|| ((ix < NUM_LIGHT - 1) && (linker[getId(ix + 1,iy)].state));
    }
    
    private int getLotLight(int id) {
    	// Example: with only rungs (0, 1) and (1, 3) set, starting column 0 stays 0 on row 0,
    	// moves to 1 on row 1, stays on row 2, moves to 2 on row 3 and returns column 2.
    	int i = id;
    	// This walks one row at a time from row 0 to row NUM_SW-1. A rung on the left (column i-1)
    	// moves the path one column left. Otherwise a rung on the right (column i) moves it one
    	// column right. canMoveRight stops one row from taking both moves.
    	for (int j = 0; j < NUM_SW; j++) {
        	boolean canMoveRight = true;
        	if (i > 0 && linker[getId(i - 1, j)].state) {
        		canMoveRight = false;
        		i--;
        	}
        	if (canMoveRight && i < NUM_SW - 1 && linker[getId(i, j)].state) i++;
    	}
    	return i;
    }
    
    private void setLotLight(int id) {
    	// The light at the end of the path from switch id mirrors that switch.
    	light[getLotLight(id)].state = swLight[id].isButtonOn();
    }
    
    private void loadAllLight() {
    	for (int i = 0; i < NUM_SW; i++) {
    		// Copies each light switch's state into the light at the same index, which seeds the
    		// register.
    		light[i].state = swLight[i].isButtonOn();
    	}
    }

    private void shiftAllLight() {
    	boolean isOn;
    	// swPush[NUM_SW-1] is the LFSR switch, whose state makeLfsrField sets from typLogic[0]: on
    	// means AND and off means OR.
    	if (swPush[NUM_SW - 1].isButtonOn()) {
        	isOn = true;
        	for (int i = 0; i < NUM_LIGHT; i++) {
        		// The feedback uses only the top connector row of the hidden answer. A POS
        		// connection needs its light on and a NEG needs it off.
        		int state = conLogic[getId(i, NUM_SW - 1)];
        		if (state == Connector.CNT_NON) continue;
        		if (((state == Connector.CNT_POS) && (!light[i].isLightOn())) || 
        			((state == Connector.CNT_NEG) && (light[i].isLightOn()))) {
        			isOn = false;
        			break;
        		}
        	}
    	} else {
        	// OR feedback is true as soon as one connected light matches. With no connections AND
        	// gives true and OR gives false.
        	isOn = false;
        	for (int i = 0; i < NUM_LIGHT; i++) {
        		int state = conLogic[getId(i, NUM_SW - 1)];
        		if (state == Connector.CNT_NON) continue;
        		if (((state == Connector.CNT_POS) && (light[i].isLightOn())) || 
        			((state == Connector.CNT_NEG) && (!light[i].isLightOn()))) {
        			isOn = true;
        			break;
        		}
        	}
    	}
    	// The feedback bit is computed before the shift, so it reads the old lights. Example:
    	// lights 1,0,0,1,1 with feedback 1 become 0,0,1,1,1.
    	for (int i = 0; i < NUM_LIGHT - 1; i++) {
    		light[i].state = light[i + 1].state;
    	}
    	light[NUM_LIGHT - 1].state = isOn;
    }

    private void setLogicAllLight() {
    	boolean isOn;
    	for (int i = 0; i < NUM_LIGHT; i++) {
    		// The light switch state set from typLogic picks AND or OR for this column. Example:
    		// POS on row 0, NEG on row 2 and AND lights the column only when switch 0 is on and
    		// switch 2 is off.
    		if (swLight[i].isButtonOn()) {
        		isOn = true;
        		for (int j = 0; j < NUM_SW; j++) {
        			int state = conLogic[getId(i, j)];
            		if (state == Connector.CNT_NON) continue;
            		if (((state == Connector.CNT_POS) && (!swPush[j].isButtonOn())) || 
            			((state == Connector.CNT_NEG) && (swPush[j].isButtonOn()))) {
            			isOn = false;
            			break;
            		}
        		}
    		} else {
        		isOn = false;
        		for (int j = 0; j < NUM_SW; j++) {
        			int state = conLogic[getId(i, j)];
            		if (state == Connector.CNT_NON) continue;
            		if (((state == Connector.CNT_POS) && (swPush[j].isButtonOn())) || 
            			((state == Connector.CNT_NEG) && (!swPush[j].isButtonOn()))) {
            			isOn = true;
            			break;
            		}
      			}
   		}
		light[i].state = isOn;
	}
    }

    private void setColorAllLight() {
    	for (int i = 0; i < NUM_LIGHT; i++) {
    		// In Lot each light takes the colours of the switch whose path must end on it, showing
    		// the player the target.
    		int j = light[i].id;
    		light[i].colorOn = colorsOn[j];
    		light[i].colorOff = colorsOff[j];
    	}
    }
    
    public boolean isMinLine() {
    	// In Lot, trial counts the rungs now drawn. A -1 from the lookup makes this false while
    	// trial is zero or more.
    	return trial <= searchMinLine();
    }
    
    public boolean isAllRight() {
    	switch (mainAct.gameType) {
    	case MainActivity.GAME_LOGIC:
    		// Logic needs every connector to match the hidden answer.
    		for (int i = 0; i < conLogic.length; i++) {
    			if (conLogic[i] != connect[i].state) return false;
    		}
    		break;
    	case MainActivity.GAME_LFSR:
    		// LFSR checks only the top connector row, which is the only row it enables.
    		for (int i = 0; i < NUM_LIGHT; i++) {
    			int n = getId(i, NUM_SW - 1);
    			if (conLogic[n] != connect[n].state) return false;
    		}
    		break;
    	case MainActivity.GAME_LOT:
    		for (int i = 0; i < NUM_LIGHT; i++) {
    			// Lot needs the path from each switch i to end on the light whose id is i. Any
    			// other gameType falls through to true.
    			if (light[getLotLight(i)].id != i) return false;
    		}
    		break;
    	}
    	return true;
    }
    
    public void initGame() {
    	int tmpSwPush[] = new int[NUM_LIGHT];
    	boolean notSetSw;
    	
    	// Positions are refreshed here as well, so a mode change that moves the switch row takes
    	// effect before drawing.
    	recalcLayout();
		// Every connector starts as 2, meaning not connected. Logic and LFSR then overwrite it, but
		// Lot keeps these values.
		for (int i = 0; i < NUM_CONNECT; i++) conLogic[i] = Connector.CNT_NON;
		for (int i = 0; i < NUM_LIGHT; i++) {
			// Identity ids and all-OR types are the default. Logic and LFSR keep the identity ids,
			// and Lot overwrites them.
			light[i].id = i;
			typLogic[i] = 0;
		}
		// ボタン状態を初期化
		initSw();
    	
    	switch (mainAct.gameType) {
    	case MainActivity.GAME_LOGIC:
    		for (int i = 0; i < NUM_CONNECT; i++) {
    			// Each connector gets a random state from 0 to CNT_MAX_STATE-1.
    			conLogic[i] = (int)(Math.random()* Connector.CNT_MAX_STATE);
    		}
    		for (int i = 0; i < NUM_SW; i++) swLight[i].state = PushSw.BTN_OFF;
    		// typLogic をランダムに配置
    		for (int i = 0; i < 3; i++) {
    			// Three random draws can repeat, so 1 to 3 columns become AND.
    			typLogic[(int)(Math.random() * NUM_SW)] = 1;
    		}
    		break;
    	case MainActivity.GAME_LFSR:
    		for (int i = 0; i < NUM_LIGHT; i++) {
    			int n = getId(i, NUM_SW - 1);
    			// Only the top row is randomised, and typLogic[0] stays zero, so the LFSR feedback
    			// is always OR.
    			conLogic[n] = (int)(Math.random()* Connector.CNT_MAX_STATE);
    		}
    		typLogic[0] = 0;
    		break;
    	case MainActivity.GAME_LOT:
    		do {
    			// Draws a random permutation. The first four entries are drawn again until each
    			// one is unused.
    			for (int i = 0; i < NUM_LIGHT; i++) tmpSwPush[i] = 0;
    			for (int i = 0; i < NUM_LIGHT - 1; i++) {
    				do {
    					notSetSw = false;
    					int n = (int)(Math.random() * NUM_SW);
    					for (int j = 0; j < i; j++) {
    						if (tmpSwPush[j] == n) {
    							notSetSw = true;
    							break;
    						}
    					}
    					if (! notSetSw) {
    						tmpSwPush[i] = n;
    						light[i].id = n;
    					}
    				} while (notSetSw);
    			}
    			// 残り1つのスイッチ
    			int lastId = 0;
    	    	// The last entry is the smallest unused value. Example: 3,0,4,1 makes lastId scan
    	    	// 0, 1 and 2, so it stops at 2.
    	    	while (true) {
    				boolean isUnused = true;
    				for (int j = 0; j < NUM_LIGHT - 1; j++) {
    					if (tmpSwPush[j] == lastId) {
    						isUnused = false;
    						break;
    					}
    				}
    				if (isUnused) break;
    				lastId++;
    			}
    	    	light[NUM_LIGHT - 1].id = lastId;
    		} while ((light[0].id == 0) || (light[NUM_LIGHT - 1].id == NUM_LIGHT - 1)); 
    			// 先頭が0、または末尾が4のままの場合は再抽選
    		break;
       	}
    	// The snapshot is taken after the mode-specific draw, so resumeGame restores exactly this
    	// puzzle.
    	for (int i = 0; i < NUM_CONNECT; i++) saveConLogic[i] = conLogic[i];
		for (int i = 0; i < NUM_LIGHT; i++) {
			saveLightId[i] = light[i].id;
			saveTypLogic[i] = typLogic[i];
		}
		isComplete = false;
		trial = 0;
		showTrial();
    	// makeField clears the player's connectors and rungs, so a new game never inherits old
    	// settings.
    	makeField();
    }

    public void resumeGame() {
    	// すべて保存していた設定値で復帰
		for (int i = 0; i < NUM_CONNECT; i++) conLogic[i] = saveConLogic[i];
		for (int i = 0; i < NUM_LIGHT; i++) {
			light[i].id = saveLightId[i];
			typLogic[i] = saveTypLogic[i];
		}
		initSw();
		isComplete = false;
   		trial = 0;
   		showTrial();
    	makeField();
    }

    public void initSw() {
    	// ボタン状態をすべてOFFに初期化
		for (int i = 0; i < NUM_SW; i++) swPush[i].state = PushSw.BTN_OFF;
		for (int i = 0; i < NUM_SW; i++) swLight[i].state = PushSw.BTN_OFF;
    }
    
    public void makeField() {
		// Everything is first hidden, disabled and cleared, and each mode then turns on only what
		// it uses.
		for (int i = 0; i < NUM_SW; i++) {
	        swPush[i].isVisible = false;
	        swPush[i].isEnabled = false;
	        swPush[i].label = "";
		}
		for (int i = 0; i < NUM_SW; i++) {
	        swLight[i].isVisible = true;
	        swLight[i].isEnabled = false;
	        swLight[i].label = "";
		}
		for (int i = 0; i < NUM_LIGHT; i++) {
			light[i].state = false;
    		light[i].colorOn = colorsOn[i];
    		light[i].colorOff = colorsOff[i];
		}
		for (int i = 0; i < NUM_CONNECT; i++) {
	        connect[i].isVisible = false;
	        connect[i].isEnabled = false;
	        connect[i].state = Connector.CNT_NON;
		}
        for (int i = 0; i < NUM_LINKER; i++) {
            linker[i].isVisible = false;
            linker[i].isEnabled = false;
            linker[i].state = false;
        }
        swLfsr.isVisible = false;
        swLfsr.isEnabled = false;
        swLfsr.state = PushSw.BTN_OFF;
        
    	switch (mainAct.gameType) {
    	case MainActivity.GAME_LOGIC:
            makeLogicField();
    		break;
    	case MainActivity.GAME_LOT:
            makeLotField();
    		break;
    	case MainActivity.GAME_LFSR:
    		makeLfsrField();
    		break;
    	}
		// Redraw once the chosen mode has finished setting up its elements.
		invalidate();
    }
    
    private void makeLogicField() {
		for (int i = 0; i < NUM_SW; i++) {
	        swPush[i].isVisible = true;
	        swPush[i].isEnabled = true;
	        swPush[i].isToggle = true;
		}
		for (int i = 0; i < NUM_LIGHT; i++) {
	        swLight[i].isVisible = true;
	        swLight[i].isToggle = true;
	        // The light switches show each column's AND or OR type but stay disabled, because
	        // makeField disabled them, so they act only as a hint.
	        swLight[i].state = (typLogic[i] != 0 ? PushSw.BTN_ON : PushSw.BTN_OFF);
	        swLight[i].label = toLogicString(typLogic[i] != 0);
	        swLight[i].colorText = (typLogic[i] != 0 ? Color.BLACK : Color.WHITE);
		}
		for (int i = 0; i < NUM_CONNECT; i++) {
	        connect[i].isVisible = true;
	        connect[i].isEnabled = true;
		}
        for (int i = 0; i < NUM_LINKER; i++) {
            linker[i].isVisible = true;
            // All linkers are drawn as fixed wires and are not enabled in this mode.
            linker[i].state = true;
        }
		// Lights show their value with every push switch off from the start.
		setLogicAllLight();
    }
    
    private void makeLotField() {
		for (int i = 0; i < NUM_SW; i++) {
	        // Push switches are shown but stay disabled in Lot.
	        swPush[i].isVisible = true;
		}
		for (int i = 0; i < NUM_LIGHT; i++) {
	        swLight[i].isEnabled = true;
	        // Momentary light switches, so a light lit through a path follows the press.
	        swLight[i].isToggle = false;
		}
		for (int i = 0; i < NUM_CONNECT; i++) {
	        connect[i].isVisible = true;
	        // Connectors are shown as fixed POS marks; they do not affect routing.
	        connect[i].state = Connector.CNT_POS;
		}
        // Only ids 0 to 19 are enabled, which are columns 0 to 3, because the last column has no
        // column to its right.
        for (int i = 0; i < NUM_LINKER - NUM_SW; i++) {
            linker[i].isVisible = true;
            linker[i].isEnabled = true;
        }
        setColorAllLight();
    }
    
    private void makeLfsrField() {
		swPush[SW_LOAD].isVisible = true;
		swPush[SW_LOAD].isEnabled = true;
		swPush[SW_LOAD].isToggle = false;
		swPush[SW_LOAD].label = "Load";
		swPush[SW_LOAD].colorText = Color.WHITE;
		swPush[SW_SHIFT].isVisible = true;
		swPush[SW_SHIFT].isEnabled = true;
		swPush[SW_SHIFT].isToggle = false;
		swPush[SW_SHIFT].label = "Shift";
		swPush[SW_SHIFT].colorText = Color.WHITE;
		// Visible but disabled, it only displays whether the feedback is AND or OR.
		swPush[SW_LFSR].isVisible = true;
		swPush[SW_LFSR].isEnabled = false;
		swPush[SW_LFSR].state = (typLogic[0] != 0 ? PushSw.BTN_ON : PushSw.BTN_OFF);
		swPush[SW_LFSR].label = toLogicString(typLogic[0] != 0);
		swPush[SW_LFSR].colorText = (typLogic[0] != 0 ? Color.BLACK : Color.WHITE);
		for (int i = 0; i < NUM_LIGHT; i++) {
	        // Toggle light switches set the pattern that Load copies into the register.
	        swLight[i].isEnabled = true;
	        swLight[i].isToggle = true;
		}
		for (int i = 0; i < NUM_LIGHT; i++) {
			int n = getId(i, NUM_SW - 1);
	        connect[n].isVisible = true;
	        connect[n].isEnabled = true;
		}
        // The top row of linkers forms the feedback taps.
        for (int i = 0; i < NUM_LIGHT; i++) {
			int n = getId(i, NUM_SW - 1);
            linker[n].isVisible = true;
            linker[n].state = true;
        }

        // 固定のLFSRエレメント
        int n = getId(NUM_SW - 1, SW_LFSR - 2);
        linker[n].isVisible = true;
        linker[n].state = true;
        n = getId(NUM_SW - 1, SW_LFSR - 3);
        linker[n].isVisible = true;
        linker[n].state = true;
        
        swLfsr.isVisible = true;
        swLfsr.isToggle = true;
        // With every switch off after initSw, this starts the register with all lights off.
        loadAllLight();
    }

    // 現在のライト配置に対する最小本数をテーブル参照で返す(無ければ-1)
    private int searchMinLine() {
    	int n = 0;
    	for (int i = 0; i < NUM_LIGHT; i++) {
    		// Reads the light ids as a base-5 number, so ids 1,0,2,3,4 give 1*625+0*125+2*25+3*5+4
    		// = 694.
    		n = n * NUM_LIGHT + light[i].id;
    	}
    	for (int i = 0; i < minLineTable.length; i++) {
   			// A linear scan, returning the first row whose key matches, or -1.
   			if (minLineTable[i][0] == n) return minLineTable[i][1];
    	}
    	return -1;
    }
    
    private String toLogicString(boolean isTrue) {
    	if (isTrue) return "AND";
    	return "OR";
    }

    public String makeHintString() {
		StringBuilder tmp = new StringBuilder();
		switch (mainAct.gameType) {
		case MainActivity.GAME_LOGIC:
			// Logic prints its rows from the top (j=4) down, one line per row with each column's
			// state followed by a space.
			for (int j = NUM_LIGHT - 1; j >= 0; j--) {
				if (j != NUM_LIGHT - 1) tmp.append("\n");
				for (int i = 0; i < NUM_LIGHT; i++) {
					int n = getId(i, j);
					tmp.append(conLogic[n] + " ");
				}
			}
			break;
		case MainActivity.GAME_LFSR:
			for (int i = 0; i < NUM_LIGHT; i++) {
				int n = getId(i, NUM_SW - 1);
				tmp.append(conLogic[n] + " ");
			}
			break;
		case MainActivity.GAME_LOT:
			// Lot lists the light ids and then the minimum rung count from the table, or -1 when
			// the arrangement is absent.
			for (int i = 0; i < NUM_LIGHT; i++) tmp.append(light[i].id + " ");
			tmp.append(": " + searchMinLine());
			break;
		}
		return tmp.toString();
    }
    
    public void saveInstanceState(Bundle outState) {
    	outState.putBoolean("isComplete", isComplete);
        // Every element class must be Parcelable for these calls, and element positions are saved
        // along with their states.
        outState.putParcelableArray("swPush", swPush);
        outState.putParcelableArray("swLight", swLight);
        outState.putParcelableArray("light", light);
        outState.putParcelableArray("connect", connect);
        outState.putParcelableArray("linker", linker);
        outState.putParcelable("swLfsr", swLfsr);
        outState.putIntArray("conLogic", conLogic);
        outState.putIntArray("saveConLogic", saveConLogic);
        outState.putIntArray("saveLightId", saveLightId);
        // The key is spelled "savetypLogic", and restoreInstanceState reads the same spelling;
        // typLogic itself is not stored.
        outState.putIntArray("savetypLogic", saveTypLogic);
        outState.putInt("trial", trial);
    }

    /**
     * This puts the restored instances into the element arrays; a state read back from a Parcel
     * holds a plain Parcelable[]. recalcLayout writes positions into them, so onSizeChanged must
     * run afterwards for the layout to be right.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
    	isComplete = savedInstanceState.getBoolean("isComplete");
        System.arraycopy(savedInstanceState.getParcelableArray("swPush"), 0, swPush, 0, NUM_SW);
        System.arraycopy(savedInstanceState.getParcelableArray("swLight"), 0, swLight, 0, NUM_SW);
        System.arraycopy(savedInstanceState.getParcelableArray("light"), 0, light, 0, NUM_LIGHT);
        System.arraycopy(savedInstanceState.getParcelableArray("connect"), 0, connect, 0, NUM_CONNECT);
        System.arraycopy(savedInstanceState.getParcelableArray("linker"), 0, linker, 0, NUM_LINKER);
        // The LFSR button and the int arrays are swapped for the Bundle's objects rather than
        // copied into the existing ones.
        swLfsr = savedInstanceState.getParcelable("swLfsr");
        conLogic = savedInstanceState.getIntArray("conLogic");
        saveConLogic = savedInstanceState.getIntArray("saveConLogic");
        saveLightId = savedInstanceState.getIntArray("saveLightId");
        saveTypLogic = savedInstanceState.getIntArray("savetypLogic");
        trial = savedInstanceState.getInt("trial");
   		// Refreshes the counter so it shows the restored trial count.
   		showTrial();
    }
}
