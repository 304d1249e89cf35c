/*
 * A final class with no members: it declares no constants or methods.
 */
package com.zalletia.remote;

public final class RemoteConstants {
}
