/*
 * Stand-in for the board framework's model list; the board itself is not rebuilt here.
 */
package com.norletor.commonframework;

public enum ModelType {
    AM30(true, false),
    BSQ(false, false),
    SCALER_BOARD(false, true);

    private final boolean amx;
    private final boolean scalerBoard;

    ModelType(boolean amx, boolean scalerBoard) {
        this.amx = amx;
        this.scalerBoard = scalerBoard;
    }

    public boolean isAMx() {
        return amx;
    }

    public boolean isScalerBoard() {
        return scalerBoard;
    }
}
