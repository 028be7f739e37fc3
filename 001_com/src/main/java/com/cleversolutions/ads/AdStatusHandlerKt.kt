package com.cleversolutions.ads
