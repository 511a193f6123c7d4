package kh.ipay.mobile.models.fixed_deposit;

/**
 * Answer to closing a fixed deposit. The caller reads no field of it: whether the deposit was
 * closed is told by the envelope's response code.
 */
public class FdCloseResponse {
}
