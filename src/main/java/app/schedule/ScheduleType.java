/*
 * Two schedule kinds, each built with a code string; listed schedules are matched by constant
 * name.
 */
package app.schedule;

public enum ScheduleType {
    SHEDULE_PAYMENT_FUND_TRANSFER("FUND_TRANSFER"),
    SHEDULE_BILL_PAYMENT("SHEDULE_BILL_PAYMENT");
    private String code;

    ScheduleType(String code) {
        this.code = code;
    }
}
