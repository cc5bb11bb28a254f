package com.meltatia.usb;

public final class R {
}
