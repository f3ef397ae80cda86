package app.radar.config.preset;

import app.radar.model.RadarConfigModel;

/**
 * 拨测默认参数 基类
 */
public class RadarConfigBase extends RadarConfigModel {

}
