package com.github.welrarex.toolbox.model;

/**
 * 应用启动完成事件：应用启动后经 internalAsyncEventBus 发布一次
 */
public class ApplicationStartupEvent {

}
