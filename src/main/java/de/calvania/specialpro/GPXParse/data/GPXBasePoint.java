package de.calvania.specialpro.GPXParse.data;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.oscim.core.GeoPoint;

import de.calvania.specialpro.models.map.MapPoint;

/**
 * A GPX point position plus optional fields. Every optional field stays null until set, and null
 * means the element is absent, so writers skip it.
 */
public class GPXBasePoint extends GeoPoint implements MapPoint {

    protected GPXBasePoint(double latitude, double longitude) {
        super(latitude,longitude);
    }

    protected GPXBasePoint(GeoPoint point) {
        // Passes the integer microdegree fields, so the new point holds exactly the stored
        // position of the source point without a round trip through doubles.
        super(point.latitudeE6,point.longitudeE6);
    }

    private static final String TAG = "GPXBasePoint";

    // значения того, что мы читаем
    private Float mElevation = null;  // высота точки
    private Date mDate = null;  // временная метка
    private String mName = null;  // название точки
    private String mDescription = null;  // описание точки
    private String mType = null;  // тип точки
    private Float mHDop = null;   // горизонтальный DOP
    private Float mVDop = null;   // вертикальный DOP

    /**
     * Получить высоту
     * @return Float высота в метрах или null, если высоты нет.
     */
    public Float getElevation() { return mElevation;}

    /**
     * Задать высоту точки в метрах.
     * @param elevation Float высота в метрах.
     */
    public void setElevation(float elevation) { this.mElevation = elevation;}

    /**
     * Получить временную метку точки.
     * @return объект Date.
     */
    public Date getTimeStamp() { return mDate;}

    /**
     * Задать временную метку точки.
     * @param date объект типа Date.
     */
    public void setTimeStamp(Date date) { this.mDate = date;}

    /**
     * Возвращает имя точки.
     * @return Название точки.
     */
    public String getName() { return mName;}

    /**
     * Задать имя точки. Имя сохраняется без изменений.
     * @param name - имя точки.
     */
    public void setName(String name) { this.mName = name;}

    /**
     * Получить описание точки.
     * @return текстовое описание точки.
     */
    public String getDescription() { return mDescription;}

    /**
     * Задать описание для точки. Если поле заканчивается запятой,
     * она автоматически удаляется.
     * Нет ограничений на содержимое поля.
     * @param description текстовое описание для точки.
     */
    public void setDescription(String description) {
        // Only one trailing comma is removed, so "a,," becomes "a,". A null description is stored
        // as null.
        if(description != null && description.endsWith(","))
        {
            this.mDescription = description.substring(0,description.length()-1);
        }
        else
            this.mDescription = description;
    }

    /**
     * Получить строковый тип точки.
     * @return название типа точки или null.
     */
    public String getType() { return mType;}

    /**
     * Задать тип для точки.
     * @param type тип точки.
     */
    public void setType(String type)
    {
        this.mType = type;
    }

    /**
     * Attribute and element names as they appear in GPX; readers and writers must use the same
     * spelling.
     */
    public static class XML
    {
        public final static String ATTR_LAT = "lat";
        public final static String ATTR_LON = "lon";

        public final static String TAG_ELE = "ele";
        public final static String TAG_TIME = "time";
        public final static String TAG_NAME = "name";
        public final static String TAG_DESC = "desc";
        public final static String TAG_TYPE = "type";
        public final static String TAG_ICO = "icon";
        public final static String TAG_HDOP = "hdop";
        public final static String TAG_VDOP = "vdop";

    }

    /**
     * Получает поле HDOP
     * @return заполненное или нулевое поле HDOP
     */
    public Float getHDop() {
        return mHDop;
    }

    /**
     * Заполнить поле HDOP
     * @param dop точность hdop
     */
    public void setHDop(Float dop) {
        this.mHDop = dop;
    }

    /**
     * Получает поле VDOP
     * @return заполненное или нулевое поле VDOP
     */
    public Float getVDop() {
        return mVDop;
    }

    /**
     * Заполнить поле VDOP
     * @param dop точность vdop
     */
    public void setVDop(Float dop) {
        this.mVDop = dop;
    }

    /**
     * Метод получает строку времени RFC3339 из точки и выполняет простейший
     * парсинг, возвращая Date объект
     * @param timestamp строка времени в формате RFC3339
     * @return Date
     */
    public static Date parseTimestampIntoDate(String timestamp) {
        // A new SimpleDateFormat is built on every call because instances are not thread-safe,
        // which keeps this static method usable from several threads.
        SimpleDateFormat dateFormat;
        Date resultDate = null;

        // sorry, don't know how to handle fraction seconds
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            dateFormat.setLenient(false);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The timestamp must not be null, because only ParseException is caught. Parsing stops
            // after the pattern, so trailing text is ignored once the pattern has matched.
            resultDate = dateFormat.parse(timestamp);
        } catch (ParseException pException1) {
            resultDate = null;
        }

        // Runs only when the first pattern failed. "2020-05-01T10:20:30.500Z" fails the first
        // pattern at '.', then matches here with the fraction dropped. Any trailing offset is
        // ignored and the clock time is read as UTC.
        if(resultDate == null) try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setLenient(false);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            resultDate = dateFormat.parse(timestamp);
        } catch (ParseException pException2) {
            resultDate = null;
        }

        // Null when neither pattern matches.
        return resultDate;
    }

    /**
     * Получить дату в виде строки формата "yyyy-MM-dd'T'HH:mm:ss'Z'"
     * однозначно используемого в GPX.
     * @param date Date объект, содержащий дату (и время).
     * @return строка - даты и времени в формате yyyy-MM-dd'T'HH:mm:ss'Z'
     */
    public static String getTimeStampAsString(Date date)
    {
        SimpleDateFormat dateFormat;

        // Always writes UTC with a literal Z and whole seconds, for example
        // "2020-05-01T10:20:30Z". That output parses again with the first pattern of
        // parseTimestampIntoDate.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return  dateFormat.format(date);
    }

    /**
     * Открыть тэг xml
     * @param tagName Строка имени тэга
     * @param targetOutput печатная поверхность для записи.
     * @param attrNames Тэговые атрибуты
     * @param attrValues Тэговые значения
     * @param inlineEnd Перевод строки после тэга
     * @param depth Глубина тэга для отступа
     */
    protected void openXmlTag(String tagName,
                                   PrintStream targetOutput,
                                   ArrayList<String> attrNames,
                                   ArrayList<String> attrValues,
                                   boolean inlineEnd,
                                   int depth)
    {
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }
        // A space always follows the tag name, so a tag without attributes prints as "<ele >".
        targetOutput.print("<" + tagName + " ");
        // attrValues is read by the indexes of attrNames, so it must be at least as long. Values
        // are printed exactly as given.
        if(attrNames != null && attrValues != null)
            for(int i = 0; i < attrNames.size(); i++)
            {
                targetOutput.print(attrNames.get(i) + "=\"" + attrValues.get(i) + "\" ");
            }
        targetOutput.print(">");
        if(inlineEnd) putNewLine(targetOutput);
    }

    /**
     * Открыть тэг xml
     * @param tagName Строка имени тэга
     * @param targetOutput печатная поверхность для записи.
     * @param inlineEnd Перевод строки после тэга
     * @param depth Глубина тэга для отступа
     */
    protected void openXmlTag(String tagName,
                                         PrintStream targetOutput,
                                         boolean inlineEnd,
                                         int depth)
    {
        openXmlTag(tagName, targetOutput, null, null, inlineEnd, depth);
    }

    /**
     * Закрыть тэг xml
     * @param tagName Строка имени тэга
     * @param targetOutput печатная поверхность для записи.
     * @param inlineEnd Перевод строки после закрывающего тэга
     * @param depth Глубина тэга для отступа
     */
    protected void closeXmlTag(String tagName,
                               PrintStream targetOutput,
                               boolean inlineEnd,
                               int depth)
    {
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }
        targetOutput.print("</" + tagName + ">");
        if(inlineEnd) putNewLine(targetOutput);
    }

    /**
     * Перевод строки
     */
    protected void putNewLine(PrintStream targetOutput)
    {
        targetOutput.print("\n");
    }

    /**
     * Поместить поле в Xml, закрыть тэг и перевести строку
     * @param tagName Строка имени тэга
     * @param value, если null - ничего не делается
     * @param targetOutput печатная поверхность для записи.
     * @param depth Глубина тэга для отступа
     */
    protected void putFloatValueInXmlIfNotNull(String tagName,
                                               Float value,
                                               PrintStream targetOutput,
                                               int depth)
    {
        if(value == null) return;
        // The indentation is printed here and the tags are then opened with depth 0, so it is not
        // doubled.
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }

        openXmlTag(tagName, targetOutput, false, 0);
        // Float.toString keeps the shortest form that reads back to the same float, for example
        // 12.5f becomes "12.5".
        targetOutput.print(Float.toString(value));
        closeXmlTag(tagName, targetOutput, false, 0);
        putNewLine(targetOutput);
    }

    /**
     * Поместить поле в Xml, закрыть тэг и перевести строку
     * @param tagName Строка имени тэга
     * @param value, если null - ничего не делается
     * @param targetOutput печатная поверхность для записи.
     * @param depth Глубина тэга для отступа
      */
    protected void putStringValueInXmlIfNotNull(String tagName,
                                                String value,
                                                PrintStream targetOutput,
                                                int depth)
    {
        if(value == null) return;
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }

        openXmlTag(tagName, targetOutput, false, 0);
        // "]]>" внутри значения разбивается на две секции CDATA
        targetOutput.print("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
        closeXmlTag(tagName, targetOutput, false, 0);
        putNewLine(targetOutput);
    }

    /**
     * Поместить поле в Xml, закрыть тэг и перевести строку
     * @param tagName Строка имени тэга
     * @param date, если null - ничего не делается
     * @param targetOutput печатная поверхность для записи.
     * @param depth Глубина тэга для отступа
     */
    protected void putDateTimeValueInXmlIfNotNull(String tagName,
                                                  Date date,
                                                  PrintStream targetOutput,
                                                  int depth)
    {
        if(date == null) return;
        for(int i = 0; i < depth; i++)
        {
            targetOutput.print("\t");
        }

        openXmlTag(tagName, targetOutput, false, 0);
        targetOutput.print(getTimeStampAsString(date));
        closeXmlTag(tagName, targetOutput, false, 0);
        putNewLine(targetOutput);
    }

}
