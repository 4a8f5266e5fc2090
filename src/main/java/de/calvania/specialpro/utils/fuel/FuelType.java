package de.calvania.specialpro.utils.fuel;

/**
 * Only GASOLINE reports isHandled() true. All other types use the default false.
 */
enum FuelType {
    GASOLINE {
        @Override
        public boolean isHandled() {
            return true;
        }
    },
    DIESEL,
    ELECTRIC,
    OARS_PADDLES,
    SOLAR,
    WIND;

    public boolean isHandled() {
        return false;
    }
}
