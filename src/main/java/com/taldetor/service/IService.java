package com.taldetor.service;

/**
 * What MainActivity asks of the bound BackService.
 */
public interface IService {
    void initNoticeNum();

    void clearNotice();
}
