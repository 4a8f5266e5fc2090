/*
 * Finds map features near the boat, reading from VTMLocalDataSource and measuring with MathUtils.
 * updateNearObjects filters features by the types enabled in Settings and by heading, orders them
 * by distance and trims the list without repeated names. getNearWaterWay resolves the nearest
 * waterway, and getWaterWayInfoName turns it and the nearest distance mark into a label.
 */
package de.calvania.specialpro.utils;

import de.calvania.specialpro.database.VTMLocalDataSource;
import de.calvania.specialpro.models.features.DistanceMark;
import de.calvania.specialpro.models.features.Feature;
import de.calvania.specialpro.models.features.FeatureType;
import de.calvania.specialpro.models.features.FeatureUtils;
import de.calvania.specialpro.models.map.MapPoint;
import de.calvania.specialpro.models.routes.WayPoint;
import de.calvania.specialpro.preferences.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class ObjectsManager {

    /*
    Процедура для AutoRoute
    Поиск ближайших объектов в маршруте
     */
    public static List<Feature> getNearObjectsForAutoRoute(MapPoint boatPoint,
                                                           double bufferRadiusMeters,
                                                           CharSequence line) {
        // Starts empty so that a load failure, printed in the catch, still returns an empty list
        // rather than null.
        List<Feature> featureList = new ArrayList<>();
        try {
            VTMLocalDataSource vtmLocalDataSource = VTMLocalDataSource.getInstance();
            featureList = vtmLocalDataSource.loadFeaturesByValue(line, boatPoint, bufferRadiusMeters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return featureList;
    }

    /*
    Процедура для вывода списка ближайших объектов
     */
    public static List<Feature> updateNearObjects(List<Feature> features, MapPoint boatPoint, float bearing) {
        Settings settings = Settings.getInstance();

        // в результате выполнения, в карту попали объекты в радиусе recognitionDistanceInKilometers
        // отсортированные по возрастанию расстояния
        TreeMap<Double, Feature> nearFeatures = new TreeMap<>();
        // The count limit also sizes the result ArrayList, whose constructor rejects a negative
        // value.
        int objectRecognitionDistanceInKms = settings.getObjectRecognitionDistanceInKms();
        // ограничивает общее количество возвращаемых объектов
        int maxNearObjectsCount = settings.getMaxNearObjectsCount();
        // Only types switched on in Settings are kept; with none on, the loop is skipped and the
        // result is empty.
        Set<FeatureType> attachedFeatures = new HashSet<>();
        if (settings.getShowNearBridgesEnabled()) attachedFeatures.add(FeatureType.BRIDGE);
        if (settings.getShowNearHarboursEnabled()) attachedFeatures.add(FeatureType.HARBOUR);
        if (settings.getShowNearLocksEnabled()) attachedFeatures.add(FeatureType.LOCK);
        if (!attachedFeatures.isEmpty()) {
            // Features at exactly the same distance share one TreeMap key, so a later one in the
            // input replaces the earlier one.
            for (Feature feature : features) {
                // если заданного типа
                if (attachedFeatures.contains(feature.getType())) {
                    // для этого объекта считаем, что мы к нему движемся
                    if (MathUtils.isHeadedTo(boatPoint, feature.getPosition(),
                            objectRecognitionDistanceInKms, bearing)) {
                        // то добавляем в список ближайших
                        nearFeatures.put(MathUtils.distanceInKilometers(feature.getPosition(), boatPoint),
                                feature);
                    }
                }
            }
        }
        // здесь формируем ограниченное по размеру содержимое
        List<Feature> result = new ArrayList<>(maxNearObjectsCount);
        Set<String> duplicate = new HashSet<>();
        // Takes the nearest remaining feature each round; skipped duplicates don't count toward
        // the limit. With limit 2 and entries 0.5 km "A", 1.2 km "A", 3.0 km "B", the result is A
        // at 0.5 then B at 3.0.
        while (!nearFeatures.isEmpty() && (result.size() < maxNearObjectsCount)) {
            // берем первый, но самый ближний
            Feature feature = nearFeatures.remove(nearFeatures.firstKey());
            String freeName = FeatureUtils.getSingleName(feature);
            // если имя уже встречалось, пропускаем объект
            if (freeName != null) {
                if (duplicate.contains(freeName)) continue;
                duplicate.add(freeName);
            }
            result.add(feature);
        }
        return result;
    }

    public static Feature getNearWaterWay(MapPoint boatPoint, List<WayPoint> waterWays) {
        Feature feature = null;
        // An empty waypoint list returns null without touching the data source.
        if (!waterWays.isEmpty()) {
            WayPoint point = MathUtils.closestPoint(boatPoint, waterWays);
            VTMLocalDataSource vtmLocalDataSource = VTMLocalDataSource.getInstance();
            feature = vtmLocalDataSource.loadFeatureById(point.getWayId());
        }
        return feature;
    }

    public static String getWaterWayInfoName(MapPoint boatPoint, Feature nearWaterWay,
                                             List<DistanceMark> distanceMarks) {
        int distanceMark = -1;
        // -1 means no distance mark; it stays so when the list is empty or no closest mark is
        // found.
        if (!distanceMarks.isEmpty()) {
            DistanceMark result = MathUtils.closestPositionable(boatPoint, distanceMarks);
            if (result != null) distanceMark = result.getKilometerValue();
        }
        // nearWaterWay is dereferenced here, so it must not be null, which getNearWaterWay returns
        // for an empty list.
        String waterWay = nearWaterWay.getDisplayName();
        if (waterWay != null) {
            // Name "Rhein" with mark 523 gives "Rhein / KM 523"; a null name gives "---" even when
            // a mark exists.
            if (distanceMark != -1)
                waterWay = String.format("%s / KM %s", waterWay, distanceMark);
        } else
            waterWay = "---";
        return waterWay;
    }
}
