package com.alranor.doctorappupdater;

public final class R {
    private R() {}

    public static final class xml {
        public static int doctor_app_update_paths = 0x7f140000;
        private xml() {}
    }
}
