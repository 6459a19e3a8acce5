/*
 * Runs the whole widget stack end to end under Robolectric with native graphics. It builds a phone
 * with a synced account and five stored stocks, launches the host activity and adds one widget for
 * each catalog entry of StockWidgetGroup. Entry 2, the single-stock widget, is added through
 * phone.pickSmall(3) rather than launcher.select, because selecting it starts a ticker picker.
 * After settling, it walks launcher.widgets, prints what each one shows and renders it to
 * target/<name>.png.
 */
package com.htc.StockWidget;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.htc.home.AbstractWidgetView;
import com.htc.home.WidgetHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: a phone with the Stock app, the launcher stand-in, and every widget the catalog
 * offers. Prints what each widget shows and writes a PNG of each under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void run() throws Exception {
        Phone phone = new Phone().syncAccount().stocks("^DJI", "^IXIC", "AAPL", "MSFT", "PNNY");
        WidgetHostActivity launcher = phone.launch();
        StockWidgetGroup group = new StockWidgetGroup();
        for (int i = 0; i < group.listSubItems().length; i++) {
            System.out.println("catalog " + i + ": " + group.listSubItems()[i].getName() + " \""
                    + launcher.getString(group.listSubItems()[i].getTextResource()) + "\"");
            if (i == 2)
                phone.pickSmall(3);
            else
                launcher.select(group, i);
        }
        // The views are read only after this settle, so the printed text reflects the answers the
        // quote service posted rather than the views' first state.
        Phone.settle(Duration.ofSeconds(10));
        for (AbstractWidgetView widget : launcher.widgets) {
            if (widget instanceof StockWidgetView_big) {
                StockWidgetView_big big = (StockWidgetView_big) widget;
                System.out.println("big, top ticker:    " + ticker(big.rolltext.getQuoteList()));
                System.out.println("big, bottom ticker: " + ticker(big.rssrolltext.getQuoteList()));
                save("big", big.mView);
            } else if (widget instanceof StockWidgetView_small) {
                StockWidgetView_small small = (StockWidgetView_small) widget;
                System.out.println("small: " + small.ts.getText() + " " + small.vprice.getText() + " "
                        + small.vchange.getText() + " " + small.vchange_percent.getText());
                save("small", small.mView);
            } else {
                // Anything that is neither big nor small is treated as the list widget, the third
                // type the catalog creates.
                StockWidgetView_extra extra = (StockWidgetView_extra) widget;
                ListAdapter rows = extra.lv.getAdapter();
                for (int row = 0; row < rows.getCount(); row++) {
                    // Each row is built fresh from the adapter with no recycled view, so the text
                    // read is exactly what the adapter binds for that position.
                    View v = rows.getView(row, null, extra.lv);
                    System.out.println("extra: " + text(v, R.id.tvSymbol) + " " + text(v, R.id.tvName) + " "
                            + text(v, R.id.tvPrice) + " " + text(v, R.id.tvChange) + " " + text(v, R.id.tvChangePercent));
                }
                save("extra", extra.mView);
            }
        }
    }

    /**
     * Each quote gives symbol, price and change, with two spaces before the next quote; an empty
     * array gives an empty string.
     */
    private static String ticker(Quote[] quotes) {
        StringBuilder s = new StringBuilder();
        for (Quote q : quotes)
            s.append(q.symbol).append(' ').append(q.price).append(' ').append(q.change).append("  ");
        return s.toString();
    }

    private static String text(View row, int id) {
        // The id must name a TextView inside the row, or the lookup gives null and this line
        // throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Renders the widget's parent frame, not the widget view, so the image takes the frame's size.
     */
    private static void save(String name, View view) throws Exception {
        View frame = (View) view.getParent();
        // The frame is measured and laid out by hand at exactly its layout params' width and
        // height, so the image does not depend on whether the host has laid it out; those params
        // must be pixel sizes, not MATCH_PARENT or WRAP_CONTENT.
        frame.measure(View.MeasureSpec.makeMeasureSpec(frame.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frame.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        // The opaque background is filled first so that transparent parts of the widget show
        // against it in the PNG.
        bitmap.eraseColor(0xff202020);
        frame.draw(new Canvas(bitmap));
        // The target directory must already exist, because FileOutputStream does not create it.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }
}
