/*
 * Turns a lever offset into percentages clamped to -100..100 on each axis; down and up do nothing.
 */
package kr.welletia.petronefpv2;

import android.view.View;

public class PetroneLeverListener implements OnLeverListener {

    GamepadController gc = GamepadController.getInstance();

    public void onButtonDown(View v) {

    }

    public void onButtonUp(View v) {

    }

    public void onButtonMove(View v, int x, int y) {

        // Full deflection is half the view width less 50. A 300-wide view gives 100, so x = 150
        // yields 150, which is clamped to 100.
        int maxValue = (v.getRight()-v.getLeft())/2-50;

        int lrValue = Math.min(x*100/maxValue, 100);
        int lrResult = Math.max(lrValue, -100);

        int udValue = Math.min(y*100/maxValue, 100);
        int udResult = Math.max(udValue, -100);

    }
}
