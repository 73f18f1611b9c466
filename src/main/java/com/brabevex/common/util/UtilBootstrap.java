package com.brabevex.common.util;

/**
 * Created once when TextUtils loads; it has nothing to set up.
 */
final class UtilBootstrap {
}
