package com.calvoria.ha.webapp.scorpio;

/**
 * LSN上下文，由宿主App创建并传入每个接口调用
 */
public class LSNContext {
}
