/*
 * Callbacks reporting a view's press, release, and move with integer x and y.
 */
package kr.welletia.petronefpv2;

import android.view.View;

public interface OnLeverListener {
    void onButtonMove(View view, int x, int y);
    void onButtonDown(View view);
    void onButtonUp(View view);
}
