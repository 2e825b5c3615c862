/*
 * Groups page-event enums by screen inside static nested holder classes; the dashboard's TYPE enum
 * declares no constants.
 */
package jsw.omg.shc.v15.RxEvent;

public class PageEvent {
    public static class DashboardPageEvent {
        public enum TYPE {
        }
    }

    public static class TransformerPageEvent{
        public enum TYPE {
            ADD_DEVICE,
        }

        public enum ADD_DEVICE{
            MAG,
        }
    }

    public static class HomeSenesorEvent {
        public enum TYPE {
            REFRESH,
        }
    }
}
