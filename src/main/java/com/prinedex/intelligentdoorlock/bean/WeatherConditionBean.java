/*
 * Holds a weather reply as nested beans: the current weather with text, temperature and icon code,
 * and the city's air quality with a PM2.5 reading.
 */
package com.prinedex.intelligentdoorlock.bean;

/** The weather and air quality where the phone is (hotelcloud/weatherText). */
public class WeatherConditionBean {

    /**
     * Either part may be null when missing, so reading getAir().getCity().getPm25() needs a null
     * check at each level.
     */
    private WeatherBean weather;
    private AirBean air;

    public WeatherBean getWeather() {
        return weather;
    }

    public void setWeather(WeatherBean weather) {
        this.weather = weather;
    }

    public AirBean getAir() {
        return air;
    }

    public void setAir(AirBean air) {
        this.air = air;
    }

    /** The weather now: text, temperature in ℃ and icon code. */
    public static class WeatherBean {

        private String text;
        /**
         * Held as a String, so it must be parsed before any arithmetic; the ℃ sign is not added
         * here.
         */
        private String temperature;
        /**
         * Icon code kept as text; nothing in this class maps it to a picture.
         */
        private String code;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTemperature() {
            return temperature;
        }

        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /** The air quality. */
    public static class AirBean {

        private CityBean city;

        public CityBean getCity() {
            return city;
        }

        public void setCity(CityBean city) {
            this.city = city;
        }

        /** The air quality of the city. */
        public static class CityBean {

            private String quality;
            /**
             * The quality text and the PM2.5 value are both Strings as sent, and no range is
             * checked.
             */
            private String pm25;

            public String getQuality() {
                return quality;
            }

            public void setQuality(String quality) {
                this.quality = quality;
            }

            public String getPm25() {
                return pm25;
            }

            public void setPm25(String pm25) {
                this.pm25 = pm25;
            }
        }
    }
}
