package de.calvania.specialpro.GPXParse.data;

import java.io.PrintStream;

/**
 * Класс для хранения и создания метаданных GPX.
 * Имеет минимальную функциональность: имя и методы
 * создания xml-кода.
*/

public class GPXMetadata extends GPXBaseEntity
{
    /**
     * Название, записываемое в метаданные.
     */
    private String mName = null;

    /**
     * Класс для хранения тэгов для создания xml
     */
    public static class XML
    {
        public final static String TAG_META = "metadata";
        public final static String TAG_NAME = "name";
    }

    /**
     * Возвращает пока что единственное свойство класса
     * @return свойство mName
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Присвоим значение свойству mName, таким образом, единственному на данный
     * момент свойству класса
     * @param name имя
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * Сгенерировать xml кусок метаданных
     * @param targetOutput это место, где вся структура будет печататься
     */
    public void toGPX(PrintStream targetOutput)
    {
        // Depth 1 places metadata directly under the root element. The opening and closing tags
        // are written even when the name is null, which leaves an empty metadata element.
        openXmlTag(XML.TAG_META, targetOutput, true, 1);
            putStringValueInXmlIfNotNull(XML.TAG_NAME, getName(), targetOutput, 2);
        closeXmlTag(XML.TAG_META, targetOutput, true, 1);
    }
}
