/*
 * Stand-in for the printer SDK's paper widths (com.renvevel.PrinterWidth), which no registry serves.
 * Each width gives its printable width in dots at 203 dpi.
 */
package com.renvevel;

public enum PrinterWidth {
    PRINT_WIDTH_48MM(384),
    PRINT_WIDTH_72MM(576);

    final int dots;

    PrinterWidth(int dots) {
        this.dots = dots;
    }
}
