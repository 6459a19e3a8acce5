package com.htc.StockWidget;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void bigLayoutHoldsBothTickers() {
        new Phone();
        View big = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.big, null);
        assertTrue(big.findViewById(R.id.roll_text) instanceof RollText);
        assertTrue(big.findViewById(R.id.rssroll_text) instanceof RSSRollText);
        System.out.println("now " + System.currentTimeMillis() + " " + new java.util.Date().getTime());
    }
}
