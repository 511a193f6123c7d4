package beacon.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a {@link filtering.BeaconFilter} into hardware scan filters: Estimote beacons and nearables
 * by their manufacturer data (Bluetooth company id 0x015D), Eddystone by its service UUID 0xFEAA.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconScanFilters {

  private static final int ESTIMOTE_COMPANY_ID = 0x015D;
  private static final ParcelUuid EDDYSTONE_SERVICE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

  /**
   * A null filter gives no scan filters, which lets every advertisement through.
   */
  public static List<ScanFilter> toScanFilters(filtering.BeaconFilter filter) {
    List<ScanFilter> filters = new ArrayList<>();
    if (filter == null) {
      return filters;
    }
    if (filter.types.contains(types.BeaconType.ESTIMOTE_DEFAULT) || filter.types.contains(types.BeaconType.NEARABLE)) {
      filters.add(new ScanFilter.Builder().setManufacturerData(ESTIMOTE_COMPANY_ID, new byte[0]).build());
    }
    if (filter.types.contains(types.BeaconType.EDDYSTONE_UID) || filter.types.contains(types.BeaconType.EDDYSTONE_TELEMETRY)) {
      filters.add(new ScanFilter.Builder().setServiceUuid(EDDYSTONE_SERVICE).build());
    }
    return filters;
  }
}
