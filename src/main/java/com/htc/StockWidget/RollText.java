/*
 * Renders a scrolling quote ticker built the same way as RSSRollText: resolveIt paints each quote
 * into one offscreen bitmap, then the update time and, conditionally, a logo and two labels.
 * onDraw slides the bitmap left by two pixels per draw, wraps once after the content end, then
 * halts with the content start at the left edge. setdata installs new quotes, rebuilds the bitmap
 * and restarts a stopped ticker at offset -length. Here the update time always follows the last
 * quote, the logo and labels depend on the portfolio list being empty, and the typeface is never
 * changed.
 */
package com.htc.StockWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * View for the ticker.
 */
public class RollText extends View {

    public static final String Tag = "RollText";

    private static final boolean DEBUG = false;

    protected Quote[] quoteList = new Quote[0];
    /**
     * Loop index for resolveIt; static, so all instances of this class share it.
     */
    static int marketNum = 0;

    Bitmap mBitmapEven, mBitmapUp, mBitmapDown;

    /**
     * txnpx is onDraw's horizontal shift, ypxis the baseline in the 60-pixel-high bitmap, txpxis
     * the text size, pad the gap after an arrow; the constructor's first branch sets baseline 50
     * and size 27.
     */
    float txnpx = 0, // 圖片移動X坐標
    ypxis = 30,
    txpxis = 18,
    pad = 5;
    
    long lastTime = 0;
    /**
     * Each view's own: the drawing x position in resolveIt, and afterwards the right edge of the
     * content that onDraw scrolls to.
     */
    float lengthCount; // 圖片的Length
    /**
     * Lead-in width, equal in each branch to resolveIt's starting x; a stopped ticker is shifted
     * by -length so content starts at the left edge.
     */
    float length = 300; // 圖形框的Length
    Bitmap mBmp = null;
    Boolean buildFlag = true;
    Boolean buildFlag_Q = false;
    /**
     * True until setdata starts the ticker; onDraw sets it back after the finishing pass.
     */
    public boolean stopRolling = true;
    protected boolean firstRound = false;

    StockUtil stockUtil;
    Boolean priceUpRed;
    Bitmap mYahooLogo;
    String mFinance, mQuoteDelay;

    long updTime;
    Paint mPaint;
    StringBuffer mstr;
    RollText theView;
    /**
     * Kept from the constructor and used in resolveIt to read the UPDTIME setting.
     */
    Context mContext;

    /**
     * Constructor.
     */
    public RollText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Field initializers run first, so buildFlag is true here and this branch is taken.
        if (buildFlag == true) {
            ypxis = 50;
            txpxis = 27;
            length = 450f;
        } else if (buildFlag_Q == true) {
            ypxis = 20;
            txpxis = 14;
            length = 220f;
        }

        // resolveIt reads this setting again, so the arrow colours follow the setting at each
        // rebuild.
        priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(getContext(), "PriceColor"));

        mYahooLogo = BitmapFactory.decodeResource(getResources(),
                R.drawable.stock_yahoo_logo);
        mFinance = getResources().getString(R.string.finance);

        mQuoteDelay = getResources().getString(R.string.quote_delay_small);
        if (mQuoteDelay.contains("-")) {
            mQuoteDelay = " " + "ー" + " " + mQuoteDelay.replace("-", "");
        } else {
            mQuoteDelay = " " + "ー" + " " + mQuoteDelay;
        }

        // Shared by the offscreen drawing in resolveIt and the blit in onDraw; resolveIt alters
        // its size and colour.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mstr = new StringBuffer("Test Text");
        theView = this;
        mContext = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing for an empty quote array or a failed bitmap allocation.
        if (quoteList.length == 0 || mBmp == null) {
            return;
        }
        if (stopRolling) {
            // Stopped: the content start at bitmap x = length is placed at the view's left edge.
            canvas.translate(-length, 0);
            canvas.drawBitmap(mBmp, 0, 0, mPaint);
        } else {
            canvas.translate(txnpx, 0);
            canvas.drawBitmap(mBmp, 0, 0, mPaint);
            // Two pixels per draw; e.g. with lengthCount 2000, going from -450 to -2002 takes 776
            // draws.
            txnpx -= 2;
            // Past the content end, restart at 0 so the content re-enters after the lead-in, and
            // record the finished pass.
            if (txnpx < -lengthCount) {
                firstRound = true;
                txnpx = 0;
            }

            // After the wrap the ticker stops at -452, 226 draws after 0, with the content start
            // back near the left edge.
            if (firstRound && (txnpx < -length)) {
                stopRolling = true;
            }
        }
    }

    /**
     * Set data.
     *
     * @param ql Quote
     */
    public void setdata(Quote[] ql) {
        // ql must be non-null because resolveIt reads its length first; rebuilding happens before
        // the rolling state changes.
        quoteList = ql;
        resolveIt();
        // Only a stopped ticker restarts, at -length; a rolling one keeps its offset over the new
        // bitmap.
        if (theView.stopRolling) {
            theView.stopRolling = false;
            theView.firstRound = false;
            theView.txnpx = -length;
        }
    }

    public static void runBmp() {
    }

    public Quote[] getQuoteList() {
        return quoteList;
    }

    public void resolveIt() {
        // Quote count with a minimum of 1, shadowing the field length; only used for the bitmap
        // width.
        int length = quoteList.length;
        if (length == 0) {
            length = 1;
        }
        // Any setting other than "true" (in any case) gives green-up/red-down arrows; true swaps
        // the colours.
        priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(getContext(), "PriceColor"));
        mBitmapEven = BitmapFactory.decodeResource(getResources(),
                R.drawable.arrow_minus_big);
        if (priceUpRed == false) {
            mBitmapUp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_big_green_up);
            mBitmapDown = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_big_red_down);
        } else {
            mBitmapUp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_big_red_up);
            mBitmapDown = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_big_green_down);
        }
        // Clearing first leaves mBmp null if the allocation below fails.
        if (mBmp != null) {
            mBmp = null;
        }
        try {
            if (buildFlag == true) {
                // 480 px per quote plus 970 wide, 60 high; e.g. 2 quotes gives 1930 px.
                mBmp = Bitmap.createBitmap(((length * 480) + 970), 60,
                        Bitmap.Config.ARGB_8888);
            } else {
                if (buildFlag_Q == true) {
                    mBmp = Bitmap.createBitmap(((240 * length) + 500), 60,
                            Bitmap.Config.ARGB_8888);
                } else {
                    mBmp = Bitmap.createBitmap(((320 * length) + 650), 60,
                            Bitmap.Config.ARGB_8888);
                }
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            // No bitmap to draw into: onDraw skips drawing while mBmp is null.
            return;
        }

        Canvas tempCanvas = new Canvas(mBmp);
        // Reset each build because the previous trailer left size 16.5 and grey colour on the
        // shared paint.
        mPaint.setTextSize(txpxis);
        mPaint.setColor(Color.WHITE);
        if (buildFlag == true) {
            lengthCount = 450;
        } else {
            if (buildFlag_Q == true) {
                lengthCount = 220;
            } else {
                lengthCount = 300;
            }
        }

        // Only the empty-list text is drawn, though onDraw draws nothing while quoteList is empty.
        if (quoteList.length == 0 || quoteList == null) {
            mstr.delete(0, mstr.length());
            mstr.append(getResources().getString(R.string.emptystock));
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            mPaint.measureText(mstr, 0, mstr.length());
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());
            return;
        }

        for (marketNum = 0; marketNum < quoteList.length; marketNum++) {
            mstr.delete(0, mstr.length());
            mstr.append(quoteList[marketNum].symbol + " ");
            // Each piece is drawn at lengthCount, which then grows by the measured width so pieces
            // sit end to end.
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            mstr.delete(0, mstr.length());

            mstr.append("" + quoteList[marketNum].price + " ");

            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            // The arrow follows the sign of change (up above 0, flat at exactly 0, down
            // otherwise), 20 px above the baseline in this layout, 13 in the others.
            if (buildFlag == true) {
                if (quoteList[marketNum].change > 0) {
                    tempCanvas
                            .drawBitmap(mBitmapUp, lengthCount, ypxis - 20, null);
                } else if (quoteList[marketNum].change == 0) {
                    tempCanvas
                            .drawBitmap(mBitmapEven, lengthCount, ypxis - 20, null);
                } else {
                    tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 20, null);
                }
            } else {
                if (buildFlag_Q == true) {
                    if (quoteList[marketNum].change > 0) {
                        tempCanvas.drawBitmap(mBitmapUp, lengthCount, ypxis - 13, null);
                    } else if (quoteList[marketNum].change == 0) {
                        tempCanvas
                                .drawBitmap(mBitmapEven, lengthCount, ypxis - 13, null);
                    } else {
                        tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 13, null);
                    }
                } else {
                    if (quoteList[marketNum].change > 0) {
                        tempCanvas.drawBitmap(mBitmapUp, lengthCount, ypxis - 13, null);
                    } else if (quoteList[marketNum].change == 0) {
                        tempCanvas
                                .drawBitmap(mBitmapEven, lengthCount, ypxis - 13, null);
                    } else {
                        tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 13, null);
                    }
                }
            }

            // Always advances by the down arrow's width plus pad.
            lengthCount += (mBitmapDown.getWidth() + pad);

            // 數字
            mstr.delete(0, mstr.length());
            // Trailing spaces separate this quote from the next symbol.
            mstr.append(quoteList[marketNum].change + "        ");
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            stockUtil = new StockUtil();

            // The trailer is drawn after the last quote only, starting with the update time.
            if (marketNum == quoteList.length - 1) {

                mstr.delete(0, mstr.length());
                // Long.valueOf throws NumberFormatException if the UPDTIME setting is not a
                // decimal number.
                updTime = Long.valueOf(StockUtil.getSettingValue(mContext,
                        "UPDTIME"));

                // Write string and paint.
                mstr.append(getResources().getString(R.string.lastUpdate)
                        + " "
                        + DateTimeUtil.getUpdateString(getContext(), updTime)
                        + "        ");
                tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);

                lengthCount += mPaint.measureText(mstr, 0, mstr.length());
                // The logo and labels are added only when getList for the portfolio list type
                // returns an empty array.
                if (stockUtil.getList(StockUtil.LIST_TYPE_PORTFOLIO, 0, 30, getContext()).length == 0) {
                    /* 加入Yahoo圖案 */
                    if (buildFlag == true) {
                        tempCanvas.drawBitmap(mYahooLogo, lengthCount, ypxis - 25,
                                null); // buildFlag==true
                    } else {
                        if (buildFlag_Q == true) {
                            tempCanvas.drawBitmap(mYahooLogo, lengthCount, ypxis - 12,
                                    null); // buildFlag_Q==true
                        } else {
                            tempCanvas.drawBitmap(mYahooLogo, lengthCount, ypxis - 15,
                                    null);
                        }
                    }
                    // Reserves the down arrow's width plus pad plus 5 after the logo.
                    lengthCount += (mBitmapDown.getWidth() + pad + 5);

                    mstr.delete(0, mstr.length());

                    mstr.append(mFinance);

                    if (buildFlag == true) {
                        mPaint.setTextSize(16.5f);
                        tempCanvas.drawText(mstr.toString(), lengthCount + 5,
                                ypxis - 4, mPaint);
                    } else {
                        mPaint.setTextSize(11f);
                        tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 1,
                                mPaint);
                    }

                    lengthCount += mPaint.measureText(mstr, 0, mstr.length());

                    // Grey stays on the paint until the next resolveIt resets it to white.
                    mPaint.setColor(0xffa6a6a6);
                    mstr.delete(0, mstr.length());
                    mstr.append(mQuoteDelay);
                    if (buildFlag == true) {
                        mPaint.setTextSize(16.5f);
                        tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 4,
                                mPaint);
                    } else {
                        mPaint.setTextSize(11f);
                        tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 1,
                                mPaint);
                    }
                    // lengthCount now holds the content end that onDraw wraps at.
                    lengthCount += mPaint.measureText(mstr, 0, mstr.length());
                }
            }
        }
    } // resolveIt
}
