package unnamed;

import com.dd.plist.BinaryPropertyListWriter;

import java.io.IOException;

/**
 * Serialises a property list to the binary plist format ("bplist00").
 */
public final class PlistWriter {

    private PlistWriter() {
    }

    public static byte[] toBytes(PlistObject root) throws IOException {
        return BinaryPropertyListWriter.writeToArray(root.toNSObject());
    }
}
