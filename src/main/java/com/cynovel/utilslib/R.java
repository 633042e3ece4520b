package com.cynovel.utilslib;

public final class R
{
    private R()
    {
    }
}
