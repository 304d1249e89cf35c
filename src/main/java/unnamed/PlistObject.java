package unnamed;

import com.dd.plist.NSObject;

/**
 * A property-list value; each subclass wraps the dd-plist object that PlistWriter serialises.
 */
public abstract class PlistObject {

    abstract NSObject toNSObject();
}
