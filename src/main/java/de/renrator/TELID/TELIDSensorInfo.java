package de.renrator.TELID;

/**
 * the readings of a sensor tag (TELID): a temperature sensor tag reports each reading as a signed
 * 16-bit word, most significant byte first, in hundredths of a degree Celsius
 */
public class TELIDSensorInfo
{
    private final double[] sensorValues;
    private final String[] sensorUnits;

    /**
     * @param rawWords the readings as the tag reports them, two bytes each
     */
    public TELIDSensorInfo(byte[] rawWords) {
        sensorValues = new double[rawWords.length / 2];
        sensorUnits = new String[sensorValues.length];
        for (int i = 0; i < sensorValues.length; i++) {
            short raw = (short) (((rawWords[2 * i] & 0xFF) << 8) | (rawWords[2 * i + 1] & 0xFF));
            sensorValues[i] = raw / 100.0;
            sensorUnits[i] = "°C";
        }
    }

    /** @return the type of the sensor */
    public String getTELIDDescription() {
        return "TELID temperature";
    }

    /** @return the readings, in the units of getSensorUnits */
    public double[] getSensorValues() {
        return sensorValues;
    }

    /** @return one unit a reading */
    public String[] getSensorUnits() {
        return sensorUnits;
    }
}
