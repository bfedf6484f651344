package com.dradaria.com;

public class PixCheckoutActivity extends DradaRiaBaseActivity {
}
