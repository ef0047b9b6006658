package com.dranotia.clientui.filter;

/**
 * Runs on the event thread when the saved filter can't be observed: like the other panels whose
 * conduit calls fail, the editor is disabled.
 */
class FilterPanel$9 implements Runnable {
    final FilterPanel$8 this$1;

    public void run() {
        this.this$1.this$0.setEnabled(false);
    }

    FilterPanel$9(FilterPanel$8 filterPanel$8) {
        this.this$1 = filterPanel$8;
    }
}
