/*
 * Stand-in for a sibling module's bill service, named here only as a logger.
 */
package kd.wtc.wtbs.business.bill;

public class BillUnifyService {
}
