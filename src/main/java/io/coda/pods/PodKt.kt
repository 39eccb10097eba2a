package io.coda.pods
