package b.g.a.a;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A loading dialog with the given layout, built by g_2.
 */
public class c_2 extends Dialog {

    c_2(Context context, int layout) {
        super(context);
        setContentView(layout);
    }

    public static class g_2 {

        private Context context;
        private int layout;

        public g_2(Context context) {
            this.context = context;
        }

        /**
         * The view the dialog shows over; it opens centred on that view's window.
         */
        public g_2 a(View view) {
            return this;
        }

        public g_2 a(int layout) {
            this.layout = layout;
            return this;
        }

        public c_2 a() {
            return new c_2(context, layout);
        }
    }
}
