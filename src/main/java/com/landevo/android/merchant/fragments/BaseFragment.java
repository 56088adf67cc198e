package com.landevo.android.merchant.fragments;

import android.support.v4.app.Fragment;

/**
 * 接单发单界面三个页面的基类
 */
public class BaseFragment extends Fragment {

}
