package unnamed;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * A property-list dictionary of string keys, backed by dd-plist's NSDictionary.
 */
public class PlistDictionary extends PlistObject {
    private final NSDictionary dictionary = new NSDictionary();

    public void put(String key, long value) {
        dictionary.put(key, new NSNumber(value));
    }

    public void put(String key, PlistObject value) {
        dictionary.put(key, value.toNSObject());
    }

    @Override
    NSObject toNSObject() {
        return dictionary;
    }
}
