package unnamed;

import com.dd.plist.NSArray;
import com.dd.plist.NSObject;

/**
 * A property-list array, backed by dd-plist's NSArray.
 */
public class PlistArray extends PlistObject {
    private final NSArray array;

    public PlistArray(PlistObject[] items) {
        array = new NSArray(items.length);
        for (int i = 0; i < items.length; i++) {
            array.setValue(i, items[i].toNSObject());
        }
    }

    @Override
    NSObject toNSObject() {
        return array;
    }
}
