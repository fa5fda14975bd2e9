package com.melnetro.qbeta
