/*
 * Renders a scrolling stock ticker. resolveIt paints every quote into one offscreen bitmap:
 * symbol, price, change arrow and change value, followed by an optional update time, a logo and
 * two labels. onDraw shifts that bitmap left each time the view draws. setdata stores a new quote
 * array, rebuilds the bitmap and, if the ticker was stopped, restarts it at offset -length. The
 * bitmap mBmp, its content end lengthCount, the offset txnpx and the stopRolling/firstRound pair
 * are the state these methods share.
 */
package com.htc.StockWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * View for the ticker.
 */
public class RSSRollText extends View {

    public static final String Tag = "RSSRollText";

    private static final boolean DEBUG = false;

    protected Quote[] quoteList = new Quote[0];
    /**
     * Loop index used by resolveIt; being static, one value is shared by every instance of this
     * class.
     */
    static int stockNum = 0;

    Bitmap mBitmapEven, mBitmapUp, mBitmapDown;

    /**
     * txnpx is the shift onDraw applies before drawing mBmp, ypxis the text baseline inside the
     * 60-pixel-high bitmap, txpxis the text size and pad the gap after each arrow; with buildFlag
     * at its initial true, the constructor replaces the baseline and size with 20 and 23.
     */
    float txnpx = 0, // 圖片移動X坐標
            ypxis = 30,
            txpxis = 14, pad = 5;
    long lastTime = 0;
    /**
     * Each view's own: the running x position while resolveIt draws into mBmp, and afterwards the
     * right edge of the drawn content that onDraw scrolls up to.
     */
    float lengthCount; // 圖片的Length
    /**
     * Blank lead-in width: in each layout branch it equals the x where resolveIt starts drawing
     * (450, 220 or 300), and a stopped ticker is shifted by -length so the content starts at the
     * view's left edge.
     */
    float length = 300; // 圖形框的Length
    Bitmap mBmp = null;
    /**
     * These select one of three layouts (size, baseline, bitmap width, lead-in); buildFlag is
     * tested first, so buildFlag_Q only matters while buildFlag is false.
     */
    Boolean buildFlag = true;
    Boolean buildFlag_Q = false;
    /**
     * Starts true, so nothing moves until setdata clears it; onDraw sets it again after the
     * finishing pass.
     */
    public boolean stopRolling = true;
    protected boolean firstRound = false;

    StockUtil stockUtil;
    Boolean priceUpRed;
    Bitmap mYahooLogo;
    String mFinance, mQuoteDelay;

    public boolean startFlag = true;

    long updTime;
    Paint mPaint;
    StringBuffer mstr;
    /**
     * Set to this in the constructor, so theView's fields in setdata are this view's own.
     */
    RSSRollText theView;

    /**
     * Constructor.
     */
    public RSSRollText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this body, so buildFlag is still true here and this first
        // branch is the one taken.
        if (buildFlag == true) {
            ypxis = 20;
            txpxis = 23;
            length = 450f;
        } else if (buildFlag_Q == true) {
            ypxis = 20;
            txpxis = 12;
            length = 220f;
        }

        mYahooLogo = BitmapFactory.decodeResource(getResources(),
                R.drawable.stock_yahoo_logo);
        mFinance = getResources().getString(R.string.finance);

        mQuoteDelay = getResources().getString(R.string.quote_delay_small);
        // Hyphens are removed from the delay text and it is prefixed with a space, a separator
        // character and a space before being drawn after the finance label.
        if (mQuoteDelay.contains("-")) {
            mQuoteDelay = " " + "ー" + " " + mQuoteDelay.replace("-", "");
        } else {
            mQuoteDelay = " " + "ー" + " " + mQuoteDelay;
        }

        // One paint serves both the offscreen drawing in resolveIt and the bitmap blit in onDraw;
        // resolveIt changes its size, colour and typeface as it goes.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mstr = new StringBuffer("Test Text");
        theView = this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn for an empty quote array, or when the bitmap allocation in resolveIt
        // failed and left mBmp null.
        if (quoteList.length == 0 || mBmp == null) {
            return;
        }
        // Stopped: shift by -length so the content start at bitmap x = length lands on the view's
        // left edge.
        if (stopRolling) {
            canvas.translate(-length, 0);
            canvas.drawBitmap(mBmp, 0, 0, mPaint);
        } else {
            canvas.translate(txnpx, 0);
            canvas.drawBitmap(mBmp, 0, 0, mPaint);
            // Moves one pixel per draw call, so the offset only advances when the view is redrawn.
            txnpx -= 1;
            // Once the whole content (right edge lengthCount) has scrolled off, restart at 0 so it
            // re-enters after the lead-in; e.g. with lengthCount 2000, going from -450 to -2001
            // takes 1551 draws.
            if (txnpx < -lengthCount) {
                txnpx = 0;
                firstRound = true;
            }
            // After the wrap, stop once the offset passes -length (at -451, 451 draws after 0),
            // leaving the content start back at the left edge, where the stopped branch keeps it.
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
        // ql must be non-null because resolveIt reads its length at once; the bitmap is rebuilt
        // before the rolling state changes.
        quoteList = ql;
        theView.resolveIt();
        // Only a stopped ticker is restarted, at -length so content begins at the left edge; a
        // ticker already rolling keeps its offset and just draws the new bitmap.
        if (theView.stopRolling) {
            theView.stopRolling = false;
            theView.firstRound = false;
            theView.txnpx = -length;
            theView.startFlag = true;
        }
    }

    public void runBmp() {
    }

    public Quote[] getQuoteList() {
        return quoteList;
    }

    /**
     * Rebuilds mBmp from quoteList, drawing pieces left to right from the lead-in x, and leaves
     * lengthCount at the right edge of what was drawn, which onDraw uses as its wrap point.
     */
    public void resolveIt() {
        // This local length is the quote count with a minimum of 1 and shadows the field length;
        // it only sizes the bitmap.
        int length = quoteList.length;
        if (length == 0) {
            length = 1;
        }
        // Boolean.valueOf(String) is true only for "true" in any case, so any other setting gives
        // green-up/red-down arrows and true gives red-up/green-down.
        priceUpRed = Boolean.valueOf(StockUtil.getSettingValue(getContext(), "PriceColor"));
        mBitmapEven = BitmapFactory.decodeResource(getResources(),
                R.drawable.arrow_minus_small);
        if (priceUpRed == false) {
            mBitmapUp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_small_green_up);
            mBitmapDown = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_small_red_down);
        } else {
            mBitmapUp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_small_red_up);
            mBitmapDown = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arrow_small_green_down);
        }
        // Clearing the old bitmap first means a failed allocation leaves mBmp null instead of the
        // previous bitmap.
        if (mBmp != null) {
            mBmp = null;
        }
        try {
            if (buildFlag == true) {
                // Width is 480 px per quote plus 970, height fixed at 60; e.g. 3 quotes gives
                // 3*480+970 = 2410 px.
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
        // Size and colour are reset each build because the trailing labels of the previous build
        // left the paint at 16.5 and grey.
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

        // With no quotes only the empty-list text is drawn here, and onDraw draws nothing while
        // quoteList is empty.
        if (quoteList.length == 0 || quoteList == null) {
            mstr.delete(0, mstr.length());
            mstr.append(getResources().getString(R.string.emptystock));
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            mPaint.measureText(mstr, 0, mstr.length());
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());
            return;
        }

        stockNum=0;
        for ( stockNum = 0; stockNum < quoteList.length; stockNum++) {
            mstr.delete(0, mstr.length());
            mstr.append(quoteList[stockNum].symbol + " ");
            // Each piece is drawn at lengthCount and lengthCount then grows by its measured width,
            // so pieces sit end to end.
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            mstr.delete(0, mstr.length());
            mstr.append("" + quoteList[stockNum].price + " ");

            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            // The arrow follows the sign of change: up above 0, flat at exactly 0, down otherwise;
            // it sits 17 px above the baseline in this layout and 10 px in the others.
            if (buildFlag == true) {
                if (quoteList[stockNum].change > 0) {
                    tempCanvas.drawBitmap(mBitmapUp, lengthCount, ypxis - 17,
                            null);
                } else if (quoteList[stockNum].change == 0) {
                    tempCanvas.drawBitmap(mBitmapEven, lengthCount, ypxis - 17,
                            null);
                } else {
                    tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 17,
                            null);
                }
            } else {
                if (buildFlag_Q == true) {
                    if (quoteList[stockNum].change > 0) {
                        tempCanvas.drawBitmap(mBitmapUp, lengthCount, ypxis - 10,
                                null);
                    } else if (quoteList[stockNum].change == 0) {
                        tempCanvas.drawBitmap(mBitmapEven, lengthCount, ypxis - 10,
                                null);
                    } else {
                        tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 10,
                                null);
                    }
                } else {
                if (quoteList[stockNum].change > 0) {
                    tempCanvas.drawBitmap(mBitmapUp, lengthCount, ypxis - 10,
                            null);
                } else if (quoteList[stockNum].change == 0) {
                    tempCanvas.drawBitmap(mBitmapEven, lengthCount, ypxis - 10,
                            null);
                } else {
                    tempCanvas.drawBitmap(mBitmapDown, lengthCount, ypxis - 10,
                            null);
                }
                }
            }

            // Advances by the down arrow's width plus pad whichever arrow was drawn.
            lengthCount += (mBitmapDown.getWidth() + pad);

            // 數字
            mstr.delete(0, mstr.length());
            // The trailing spaces form the gap before the next quote's symbol.
            mstr.append(quoteList[stockNum].change + "        ");
            tempCanvas.drawText(mstr.toString(), lengthCount, ypxis, mPaint);
            lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            
            
            stockUtil=new StockUtil();
          
            // The trailer is added only after the last quote.
            if (stockNum == quoteList.length - 1) {
                // The update time is drawn only when getList for the market list type returns an
                // empty array; the logo and labels after it are drawn in either case.
                if (stockUtil.getList(StockUtil.LIST_TYPE_MARKET, 0, 30, getContext()).length == 0) {

                    mstr.delete(0, mstr.length());
                    // Long.valueOf throws NumberFormatException when the UPDTIME setting is not a
                    // decimal number.
                    updTime = Long.valueOf(StockUtil.getSettingValue(mContext,
                            "UPDTIME"));

                    // Write string and paint.
                    mstr.append(getResources().getString(R.string.lastUpdate)
                            + " "
                            + DateTimeUtil.getUpdateString(getContext(),
                                    updTime) + "        ");
                    tempCanvas.drawText(mstr.toString(), lengthCount, ypxis,
                            mPaint);

                    lengthCount += mPaint.measureText(mstr, 0, mstr.length());
                }
                /* 加入Yahoo圖案 */

                if (buildFlag == true) {
                    tempCanvas.drawBitmap(mYahooLogo, lengthCount, ypxis - 24,
                            null); // buildFlag==true
                } else {
                    if (buildFlag_Q == true) {
                        tempCanvas.drawBitmap(mYahooLogo, lengthCount,
                                ypxis - 11, null); // buildFlag_Q==true
                        } else {
                            tempCanvas.drawBitmap(mYahooLogo, lengthCount,
                                    ypxis - 14, null);
                        }
                }
                // The space reserved after the logo is the down arrow's width plus pad plus 10.
                lengthCount += (mBitmapDown.getWidth() + pad + 10);

                mstr.delete(0, mstr.length());

                mstr.append(mFinance);

                // Bold applies to the finance label only; the default typeface is restored before
                // the delay text, so the next build starts plain.
                mPaint.setTypeface(Typeface.DEFAULT_BOLD);

                if (buildFlag == true) {
                    mPaint.setTextSize(16.5f);
                    tempCanvas.drawText(mstr.toString(), lengthCount + 5, ypxis - 4, mPaint);
                } else {
                    mPaint.setTextSize(11f);
                    tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 1,
                            mPaint);
                }

                lengthCount += mPaint.measureText(mstr, 0, mstr.length());

                // This grey stays on the paint until the next resolveIt resets the colour to
                // white.
                mPaint.setColor(0xffa6a6a6);
                mPaint.setTypeface(Typeface.DEFAULT);

                mstr.delete(0, mstr.length());
                mstr.append(mQuoteDelay);
                if (buildFlag == true) {
                    mPaint.setTextSize(16.5f);
                    tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 4, mPaint);
                } else {
                    mPaint.setTextSize(11f);
                    tempCanvas.drawText(mstr.toString(), lengthCount, ypxis - 1,
                            mPaint);
                }
                // lengthCount now marks the end of all content, the point where onDraw wraps.
                lengthCount += mPaint.measureText(mstr, 0, mstr.length());

            } //if判斷結束
        }
    } // resolveIt

}
