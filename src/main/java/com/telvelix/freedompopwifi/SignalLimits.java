package com.telvelix.freedompopwifi;

/**
 * The signal range (dBm) within which a saved network counts as trusted. The minimum is the
 * level the app takes as usable elsewhere (FrequentNetworks.minSignal).
 */
public class SignalLimits
{
    private Double minimum = -65.0;
    private Double maximum = 0.0;

    public Double getMinimum()
    {
        return minimum;
    }

    public Double getMaximum()
    {
        return maximum;
    }
}
